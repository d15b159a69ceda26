/*
 * Holds the settings of one run in a single shared instance. The classpath defaults are loaded
 * when the class is first used. Main may then call load with a user file and setLanguage, and the
 * generators, checker, editor and drawing code read the values through typed getters. Every getter
 * goes through text, flag or number, or reads the shared Properties object directly, so a setter's
 * value or a later load is seen by every read that follows. Several getters are second names for
 * the same key and return the same value.
 */
package codegen;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import statediagram.ea.Attribute;
import statediagram.ea.Operation;

/**
 * The settings of one run: the keys of codegen.cfg (key=value, booleans yes/no), the target
 * language and the attributes and operations read from the model class. The defaults shipped in
 * the resource codegen.cfg are loaded first; a user file given to {@link #load(File)} overrides
 * them.
 */
public class Config {

	/**
	 * The target languages; Main only ever sets CX or CPPX.
	 */
	public enum CodegenLanguage {
		CX, CPPX, JAVA, PYTHON, SWIFT, LUA, SCXML, CSHARP
	}

	/**
	 * Created eagerly on the first use of the class, so the defaults are loaded once; an exception
	 * from the constructor surfaces as ExceptionInInitializerError on that first use.
	 */
	private static final Config INSTANCE = new Config();

	private final Properties properties = new Properties();
	/**
	 * Taken once, when the instance is created, so every generated file of a run carries the same
	 * date and time stamp.
	 */
	private final LocalDateTime created = LocalDateTime.now();
	/**
	 * Stays CX until setLanguage is called.
	 */
	private CodegenLanguage language = CodegenLanguage.CX;

	/** Operations of the model class. */
	public final List<Operation> operations = new ArrayList<Operation>();
	/**
	 * The same list object as operations, not a copy: adding through either name shows in both.
	 */
	public final List<Operation> userFunctions = operations;
	/** Attributes of the model class. */
	public final List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * Private so that INSTANCE is the only instance; the defaults come from codegen.cfg at the
	 * classpath root.
	 */
	private Config() {
		try (InputStream in = Config.class.getResourceAsStream("/codegen.cfg")) {
			properties.load(in);
		} catch (IOException e) {
			// The initializer of the static INSTANCE field cannot throw a checked exception, so
			// the IOException is wrapped unchecked.
			throw new UncheckedIOException(e);
		}
	}

	public static Config instance() {
		return INSTANCE;
	}

	public static Config getInstance() {
		return instance();
	}

	/** Reads a configuration file; its keys override those read before. */
	public void load(File file) throws IOException {
		try (Reader in = new FileReader(file)) {
			// Keys present in the file replace the earlier values; keys the file lacks keep the
			// values read before.
			properties.load(in);
		}
	}

	public Properties properties() {
		// The live object, not a copy: setting keys on it changes what every getter returns
		// afterwards.
		return properties;
	}

	public Properties getProperties() {
		return properties();
	}

	private String text(String key) {
		// A missing key reads as an empty text, and surrounding spaces are dropped, so " yes " and
		// "yes" read the same.
		return properties.getProperty(key, "").trim();
	}

	private boolean flag(String key) {
		// Only yes, in any letter case, counts as true; no, a missing key, or any other word such
		// as true reads as false.
		return text(key).equalsIgnoreCase("yes");
	}

	private int number(String key) {
		// A missing key, or a value that is not a whole number, throws NumberFormatException.
		return Integer.parseInt(text(key));
	}

	public CodegenLanguage getLanguage() {
		return language;
	}

	public void setLanguage(CodegenLanguage language) {
		this.language = language;
	}

	// --- generation stamp

	public String generationDate() {
		// Year-month-day in ISO form, taken from the single created instant.
		return created.format(DateTimeFormatter.ISO_LOCAL_DATE);
	}

	/** The time of the stamp, with a leading space to follow the date. */
	public String generationTime() {
		// Uses the 24-hour clock; for example, 2:05:09 in the afternoon gives " 14:05:09".
		return created.format(DateTimeFormatter.ofPattern(" HH:mm:ss"));
	}

	public String getDate() {
		return generationDate();
	}

	public String getGenerationSuffix() {
		return generationTime();
	}

	/** Text written as comments at the top of every generated file, or "". */
	public String fileHeader() {
		return text("FileHeader");
	}

	// --- C

	public String simpleTypesHeader() {
		return text("SimpleTypesHeader");
	}

	public boolean isNumberedStates() {
		return flag("NumberedStates");
	}

	public int stateNumberStart() {
		// Read through number, so this key must hold a whole number whenever numbered states are
		// generated.
		return number("StateNumberStart");
	}

	public String basicType() {
		return text("BasicDataType");
	}

	public List<Attribute> userAttributes() {
		return attributes;
	}

	/** True if the change-state functions come from elsewhere, so none are generated. */
	public boolean hasChangeStateFunction() {
		return flag("ExternalChangeStateFunction");
	}

	public boolean isStateChangeExternal() {
		return hasChangeStateFunction();
	}

	public boolean returnEventProcessed() {
		return flag("ReturnEventProcessed");
	}

	public boolean returnsEventProcessed() {
		return returnEventProcessed();
	}

	public void setReturnEventProcessed(boolean on) {
		// Writes yes or no, the words that flag reads back.
		properties.setProperty("ReturnEventProcessed", on ? "yes" : "no");
	}

	public String stateMachinePrefixHeader() {
		return text("StateMachineFunctionPrefixHeader");
	}

	public String getPrefixHeader() {
		return stateMachinePrefixHeader();
	}

	public void setPrefixHeader(String prefix) {
		properties.setProperty("StateMachineFunctionPrefixHeader", prefix);
	}

	public String getPrefixCFile() {
		return text("StateMachineFunctionPrefixCFile");
	}

	public void setPrefixCFile(String prefix) {
		properties.setProperty("StateMachineFunctionPrefixCFile", prefix);
	}

	public String stateCheckReturnType() {
		return text("StateCheckReturnType");
	}

	/** True if the instance data is handed to the machine functions as a pointer parameter. */
	public boolean usePointers() {
		return flag("HsmFunctionWithInstanceParameters");
	}

	public boolean hasInstanceParameters() {
		return usePointers();
	}

	public void setInstanceParameters(boolean on) {
		properties.setProperty("HsmFunctionWithInstanceParameters", on ? "yes" : "no");
	}

	/** Code of the default branch of the generated switches, or null for none. */
	public String defaultCode() {
		// Unlike text, this reads the value without a default and without trimming, so a missing
		// key gives null and a present one keeps its spaces.
		return properties.getProperty("DefaultCaseCode");
	}

	public boolean isInstanceNamed() {
		// True when InstanceVarSuffix holds any character other than spaces.
		return !instanceVarSuffix().isEmpty();
	}

	public String instanceVarSuffix() {
		return text("InstanceVarSuffix");
	}

	public boolean isTraceEnabled() {
		return flag("EnableTrace");
	}

	public boolean isConstInstance() {
		return flag("ConstInstanceParameter");
	}

	/** Type of the user data that replaces the event parameter, or "" for the event. */
	public String userDataType() {
		// Reads the same key as getUserDefinedEventParameter.
		return getUserDefinedEventParameter();
	}

	public String getUserDefinedEventParameter() {
		return text("HsmFunctionUserDefinedEventParameter");
	}

	public void setUserDefinedEventParameter(String type) {
		properties.setProperty("HsmFunctionUserDefinedEventParameter", type);
	}

	public String getUserDefinedParameter() {
		return text("HsmFunctionUserDefinedParameter");
	}

	public void setUserDefinedParameter(String parameter) {
		properties.setProperty("HsmFunctionUserDefinedParameter", parameter);
	}

	public boolean hasEventParameter() {
		return flag("HsmFunctionWithEventParameter");
	}

	public void setEventParameter(boolean on) {
		properties.setProperty("HsmFunctionWithEventParameter", on ? "yes" : "no");
	}

	public boolean usesEventParameter() {
		return hasEventParameter();
	}

	public String getBooleanType() {
		return text("BooleanType");
	}

	public String getIntegerType() {
		return text("IntegerType");
	}

	// --- C++

	public boolean isUseStandardTypes() {
		return flag("UseStandardTypes");
	}

	public boolean isEnumClass() {
		return flag("UseEnumClass");
	}

	public String getEventEnumBase() {
		return text("EventEnumBaseType");
	}

	public String getStateEnumBase() {
		return text("StateEnumBaseType");
	}

	public boolean isGenerateDot() {
		return flag("GenerateDotInHeader");
	}

	public boolean usesFactory() {
		return flag("UseStateFactory");
	}

	public String getBaseHeader() {
		return text("FactoryBaseHeader");
	}

	public boolean hasSingleStateHeader() {
		return flag("SingleStateHeader");
	}

	public String getBaseClass() {
		return text("BaseClass");
	}

	public String getMemberAccess() {
		return text("MemberAccess");
	}

	public String getInitFlagType() {
		return text("InitFlagType");
	}

	public boolean hasValidationHandler() {
		return flag("ValidationHandler");
	}

	public String getStateVarAccess() {
		return text("StateVarAccess");
	}

	public boolean isInitializeCallRequired() {
		return flag("CallInitializeInConstructor");
	}

	public String getEvConsumedType() {
		return text("EvConsumedType");
	}

	/** No, Yes or Virtual. */
	public String getDestructorOption() {
		return text("StateMachineClassHasDestructor");
	}

	public boolean isInitialStateCall() {
		return flag("InitialStateCall");
	}

	public boolean hasBackRef() {
		return flag("StateBackReference");
	}

	// --- checker

	public boolean allowAmbiguous() {
		return flag("AllowAmbiguousTransitions");
	}

	public String getEventPrefix() {
		return text("EventNamePrefix");
	}

	public String getCompositePrefix() {
		return text("CompositeStateNamePrefix");
	}

	public String getSimplePrefix() {
		return text("SimpleStateNamePrefix");
	}

	public String getChoicePrefix() {
		return text("ChoiceNamePrefix");
	}

	public boolean allowMultipleIncoming() {
		return flag("AllowMultipleIncomingToChoice");
	}

	public int getMaxNesting() {
		return number("MaxNestingDepth");
	}

	public boolean isDebugOutput() {
		return flag("DebugOutput");
	}

	public boolean isDebug() {
		return isDebugOutput();
	}

	// --- editor

	public boolean regionsEnabled() {
		return flag("RegionsEnabled");
	}

	public int maxChildStates() {
		// Read through number, like the other sizes below, so the key must be present with a
		// whole-number value or the call throws.
		return number("MaxChildStates");
	}

	public String defaultStateName() {
		return text("DefaultStateName");
	}

	// --- drawing

	public boolean showNotes() {
		return flag("ShowNotes");
	}

	public int getNoteFontSize() {
		return number("NoteFontSize");
	}

	public String getNoteFontName() {
		return text("NoteFontName");
	}

	public String getNoteFontColor() {
		return text("NoteFontColor");
	}

	public String getNoteBorderColor() {
		return text("NoteBorderColor");
	}

	public String getNoteFillColor() {
		return text("NoteFillColor");
	}

	/** Wrap width, in characters, of the texts inside state boxes. */
	public int getLineWidth() {
		return number("LineWidth");
	}

	public boolean showInnerEvents() {
		return flag("ShowInnerEvents");
	}

	public String getDotExecutable() {
		return text("DotExecutable");
	}

	public String getDotOptions() {
		return text("DotOptions");
	}

	public boolean isVerbose() {
		return flag("Verbose");
	}

	public int getMaxLabelLength() {
		return number("MaxLabelLength");
	}

	public boolean isHideEdgeLabels() {
		return flag("HideEdgeLabels");
	}

	public boolean isBreakLines() {
		return flag("BreakLines");
	}

	public String getFontName() {
		return text("FontName");
	}
}
