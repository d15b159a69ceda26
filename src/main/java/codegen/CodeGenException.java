package codegen;

/**
 * Error found while reading, checking or generating a state machine. The error code is 1 unless a
 * rule gives its own (for example 1029 for M1029).
 */
public class CodeGenException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final, so setErrorCode can change the code after the exception is built.
	 */
	private int errorCode;

	public CodeGenException(String message) {
		this(message, 1);
	}

	public CodeGenException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
