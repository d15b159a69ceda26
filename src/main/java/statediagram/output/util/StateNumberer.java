package statediagram.output.util;

/** Gives the values of a numbered state enum: one a state, counting up from a start value. */
public class StateNumberer {

    private final int count;
    private final int start;

    /**
     * @param count number of values wanted
     * @param start value of the first
     * @throws IllegalArgumentException if the last value would not fit a C int
     */
    public StateNumberer(int count, int start) {
        // Checked in long so that start + count - 1 cannot wrap around; start 2147483647 with
        // count 2 gives 2147483648 and is refused.
        if ((long) start + count - 1 > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("State numbers from " + start + " do not fit an int");
        }
        this.count = count;
        this.start = start;
    }

    /** The value of the index-th state, 0 being the first. */
    public String numberFor(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("State number " + index + " of " + count);
        }
        // The index was checked above, so the sum stays within the range checked in the
        // constructor.
        return String.valueOf(start + index);
    }
}
