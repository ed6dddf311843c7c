/*
 * Builds the model's metadata in code: six classes, three enumerations and four data types, with
 * their features, types, defaults and bounds. init builds the package once and in a fixed order.
 * createPackageContents makes empty classifiers and features in feature-id order,
 * initializePackageContents names and types them, and the package is then frozen and registered
 * under its namespace URI. The attribute and reference helpers find a feature by converting its id
 * into a position among the owner's own features. The getters return the stored classifiers, which
 * stay null until createPackageContents has run.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.PortType;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The package of the model, built in code as EMF generates it.
 */
public class TargetmanagementPackageImpl extends EPackageImpl implements TargetmanagementPackage {

	private EClass targetManagerEClass;

	private EClass stringToComputerPortMapEntryEClass;

	private EClass computerPortEClass;

	private EClass targetEClass;

	private EClass embeddedBinaryEClass;

	private EClass openAtApplicationBinaryEClass;

	private EEnum portStateEEnum;

	private EEnum targetStateEEnum;

	private EEnum portTypeEEnum;

	private EDataType iProjectEDataType;

	private EDataType fileEDataType;

	private EDataType mapEDataType;

	private EDataType remoteTracesDatabaseEDataType;

	/**
	 * Static, so once set, every later init call returns the registry entry instead of building a
	 * second package.
	 */
	private static boolean isInited = false;

	private TargetmanagementPackageImpl() {
		// The package is tied to its namespace URI and to the factory instance from the start.
		super(eNS_URI, TargetmanagementFactory.eINSTANCE);
	}

	/**
	 * Creates, registers and initializes the package, once.
	 * 
	 * @return the package
	 */
	public static TargetmanagementPackage init() {
		// Repeat calls are answered from the global registry.
		if (isInited) {
			return (TargetmanagementPackage) EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
		}
		TargetmanagementPackageImpl thePackage = new TargetmanagementPackageImpl();
		// Set before the contents are built, so an init call made during building takes the
		// registry branch instead of starting a second package.
		isInited = true;
		thePackage.createPackageContents();
		thePackage.initializePackageContents();
		// Freezing marks the finished metadata as fixed.
		thePackage.freeze();
		// Registered only after building, so a lookup by eNS_URI never finds a half-built package.
		EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
		return thePackage;
	}

	public EClass getTargetManager() {
		return targetManagerEClass;
	}

	public EClass getStringToComputerPortMapEntry() {
		return stringToComputerPortMapEntryEClass;
	}

	public EClass getComputerPort() {
		return computerPortEClass;
	}

	public EClass getTarget() {
		return targetEClass;
	}

	public EClass getEmbeddedBinary() {
		return embeddedBinaryEClass;
	}

	public EClass getOpenAtApplicationBinary() {
		return openAtApplicationBinaryEClass;
	}

	public EAttribute getTarget_TraceLevels() {
		// createPackageContents makes one Target feature for each consecutive id from
		// TARGET__WCPU_TYPE, so subtracting that first id gives the feature's position in Target's
		// own feature list.
		return (EAttribute) targetEClass.getEStructuralFeatures().get(TARGET__TRACE_LEVELS - TARGET__WCPU_TYPE);
	}

	public TargetmanagementFactory getTargetmanagementFactory() {
		return (TargetmanagementFactory) getEFactoryInstance();
	}

	/**
	 * Creates the classes and their features, in feature-id order.
	 */
	private void createPackageContents() {
		targetManagerEClass = createEClass(TARGET_MANAGER);
		// The one feature of TargetManager, the port map, is a reference.
		createEReference(targetManagerEClass, TARGET_MANAGER__COMPUTER_PORTS);

		stringToComputerPortMapEntryEClass = createEClass(STRING_TO_COMPUTER_PORT_MAP_ENTRY);
		createEAttribute(stringToComputerPortMapEntryEClass, STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY);
		createEReference(stringToComputerPortMapEntryEClass, STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE);

		computerPortEClass = createEClass(COMPUTER_PORT);
		// One feature per id from COMPUTER_PORT__NAME up to the feature count, so list position k
		// holds id COMPUTER_PORT__NAME + k. Only connectedTo and target are references; a new
		// reference id must be named in this test or it becomes an attribute.
		for (int id = COMPUTER_PORT__NAME; id < COMPUTER_PORT_FEATURE_COUNT; id++) {
			if (id == COMPUTER_PORT__CONNECTED_TO || id == COMPUTER_PORT__TARGET) {
				createEReference(computerPortEClass, id);
			} else {
				createEAttribute(computerPortEClass, id);
			}
		}

		targetEClass = createEClass(TARGET);
		// The loop starts at Target's first own id rather than zero; bootloader, firmware and
		// application binary are the only references, and every other id becomes an attribute.
		for (int id = TARGET__WCPU_TYPE; id < TARGET_FEATURE_COUNT; id++) {
			if (id == TARGET__BOOTLOADER_BINARY || id == TARGET__FIRMWARE_BINARY || id == TARGET__OPENAT_APP_BINARY) {
				createEReference(targetEClass, id);
			} else {
				createEAttribute(targetEClass, id);
			}
		}

		embeddedBinaryEClass = createEClass(EMBEDDED_BINARY);
		for (int id = EMBEDDED_BINARY__VERSION; id < EMBEDDED_BINARY_FEATURE_COUNT; id++) {
			// Every EmbeddedBinary feature is an attribute.
			createEAttribute(embeddedBinaryEClass, id);
		}

		openAtApplicationBinaryEClass = createEClass(OPEN_AT_APPLICATION_BINARY);
		for (int id = OPEN_AT_APPLICATION_BINARY__STARTED; id < OPEN_AT_APPLICATION_BINARY_FEATURE_COUNT; id++) {
			// Starts at OPEN_AT_APPLICATION_BINARY__STARTED because the ids before it belong to
			// the inherited EmbeddedBinary features.
			createEAttribute(openAtApplicationBinaryEClass, id);
		}

		// Enumerations and data types get only their classifier ids here; their literals and
		// instance classes are set during initialization.
		portStateEEnum = createEEnum(PORT_STATE);
		targetStateEEnum = createEEnum(TARGET_STATE);
		portTypeEEnum = createEEnum(PORT_TYPE);

		iProjectEDataType = createEDataType(IPROJECT);
		fileEDataType = createEDataType(FILE);
		mapEDataType = createEDataType(MAP);
		remoteTracesDatabaseEDataType = createEDataType(REMOTE_TRACES_DATABASE);
	}

	/**
	 * Names and types the classes and their features.
	 */
	private void initializePackageContents() {
		// Name, prefix and namespace URI are the constants from the package interface.
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Supertypes are set before any feature is initialized, because the attribute and
		// reference helpers count inherited features through getFeatureCount;
		// OpenAtApplicationBinary inherits every EmbeddedBinary feature.
		targetEClass.getESuperTypes().add(WpkgPackage.eINSTANCE.getCoreTargetPlatform());
		openAtApplicationBinaryEClass.getESuperTypes().add(embeddedBinaryEClass);

		// EIntegerObject maps to Integer and so allows null, while EInt and EBoolean map to the
		// primitives int and boolean.
		EClassifier string = ecorePackage.getEString();
		EClassifier integer = ecorePackage.getEIntegerObject();
		EClassifier primitiveInt = ecorePackage.getEInt();
		EClassifier primitiveBoolean = ecorePackage.getEBoolean();

		initEClass(targetManagerEClass, TargetManager.class, "TargetManager", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		// Id 0 is used because TargetManager has no supertype; the reference contains the map
		// entries, and an upper bound of -1 makes it many-valued.
		reference(targetManagerEClass, 0, stringToComputerPortMapEntryEClass, "computerPorts", true, -1); //$NON-NLS-1$

		// Giving the class Map.Entry as its instance class, with key and value features, is the
		// EMF form of a map-entry type that backs an EcoreEMap.
		initEClass(stringToComputerPortMapEntryEClass, Map.Entry.class, "StringToComputerPortMapEntry", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		attribute(stringToComputerPortMapEntryEClass, 0, string, "key", null); //$NON-NLS-1$
		// The value is contained by its entry, so a port's container is its map entry rather than
		// the manager.
		reference(stringToComputerPortMapEntryEClass, 1, computerPortEClass, "value", true, 1); //$NON-NLS-1$

		initEClass(computerPortEClass, ComputerPort.class, "ComputerPort", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__NAME, string, "name", null); //$NON-NLS-1$
		// Enum defaults are passed as literal strings, which EMF converts through the enum type.
		attribute(computerPortEClass, COMPUTER_PORT__STATE, portStateEEnum, "state", PortState.CLOSED.getLiteral()); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__LAST_DETECTED_TARGET_STATE, targetStateEEnum, "lastDetectedTargetState", TargetState.UNKNOWN.getLiteral()); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__TYPE, portTypeEEnum, "type", PortType.SERIAL.getLiteral()); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__ASSOCIATED_PROJECT, iProjectEDataType, "associatedProject", null); //$NON-NLS-1$
		// connectedTo only points at a Target, while target contains one; both are single-valued.
		reference(computerPortEClass, COMPUTER_PORT__CONNECTED_TO, targetEClass, "connectedTo", false, 1); //$NON-NLS-1$
		reference(computerPortEClass, COMPUTER_PORT__TARGET, targetEClass, "target", true, 1); //$NON-NLS-1$
		// Serial-line defaults come from ComputerPortImpl constants, so the model and the
		// implementation share one value.
		attribute(computerPortEClass, COMPUTER_PORT__BAUDRATE, string, "baudrate", ComputerPortImpl.BAUDRATE_EDEFAULT); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__DATABIT, string, "databit", ComputerPortImpl.DATABIT_EDEFAULT); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__PARITY, string, "parity", ComputerPortImpl.PARITY_EDEFAULT); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__STOPBIT, string, "stopbit", ComputerPortImpl.STOPBIT_EDEFAULT); //$NON-NLS-1$
		attribute(computerPortEClass, COMPUTER_PORT__FLOW_CONTROL, string, "flowControl", ComputerPortImpl.FLOW_CONTROL_EDEFAULT); //$NON-NLS-1$

		initEClass(targetEClass, Target.class, "Target", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		attribute(targetEClass, TARGET__WCPU_TYPE, string, "WCPUType", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__SERIAL_NUMBER, string, "serialNumber", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__IMEI, string, "IMEI", null); //$NON-NLS-1$
		// Numeric and boolean defaults are strings, such as "0" and "false", converted through the
		// primitive types.
		attribute(targetEClass, TARGET__TOTAL_RAM_SIZE, primitiveInt, "totalRamSize", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(targetEClass, TARGET__TOTAL_FLASH_SIZE, primitiveInt, "totalFlashSize", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(targetEClass, TARGET__MAX_OAT_APP_FLASH_SIZE, primitiveInt, "maxOatAppFlashSize", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(targetEClass, TARGET__MAX_AD_FLASH_SIZE, primitiveInt, "maxADFlashSize", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(targetEClass, TARGET__LOCAL_PORT_ID, primitiveInt, "localPortID", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(targetEClass, TARGET__BINARIES_LOADED, primitiveBoolean, "binariesLoaded", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		reference(targetEClass, TARGET__BOOTLOADER_BINARY, embeddedBinaryEClass, "bootloaderBinary", true, 1); //$NON-NLS-1$
		reference(targetEClass, TARGET__FIRMWARE_BINARY, embeddedBinaryEClass, "firmwareBinary", true, 1); //$NON-NLS-1$
		reference(targetEClass, TARGET__OPENAT_APP_BINARY, openAtApplicationBinaryEClass, "openatAppBinary", true, 1); //$NON-NLS-1$
		// traceLabels, traceLevels and csvFile use data types declared non-serializable below,
		// whereas symbolsFile and axfFile use the serializable File type.
		attribute(targetEClass, TARGET__TRACE_LABELS, mapEDataType, "traceLabels", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__TRACE_LEVELS, mapEDataType, "traceLevels", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__CSV_FILE, remoteTracesDatabaseEDataType, "csvFile", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__SYMBOLS_FILE, fileEDataType, "symbolsFile", null); //$NON-NLS-1$
		attribute(targetEClass, TARGET__AXF_FILE, fileEDataType, "axfFile", null); //$NON-NLS-1$

		initEClass(embeddedBinaryEClass, EmbeddedBinary.class, "EmbeddedBinary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		attribute(embeddedBinaryEClass, EMBEDDED_BINARY__VERSION, string, "version", null); //$NON-NLS-1$
		attribute(embeddedBinaryEClass, EMBEDDED_BINARY__SIZE, string, "size", null); //$NON-NLS-1$
		attribute(embeddedBinaryEClass, EMBEDDED_BINARY__BUILD_DATE, string, "buildDate", null); //$NON-NLS-1$
		// Integer rather than int, so a binary's checksum and start address can be null.
		attribute(embeddedBinaryEClass, EMBEDDED_BINARY__CHECKSUM, integer, "checksum", null); //$NON-NLS-1$
		attribute(embeddedBinaryEClass, EMBEDDED_BINARY__START_ADDRESS, integer, "startAddress", null); //$NON-NLS-1$

		initEClass(openAtApplicationBinaryEClass, OpenAtApplicationBinary.class, "OpenAtApplicationBinary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		attribute(openAtApplicationBinaryEClass, OPEN_AT_APPLICATION_BINARY__STARTED, primitiveBoolean, "started", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(openAtApplicationBinaryEClass, OPEN_AT_APPLICATION_BINARY__NAME, string, "name", null); //$NON-NLS-1$
		attribute(openAtApplicationBinaryEClass, OPEN_AT_APPLICATION_BINARY__COMPANY_NAME, string, "companyName", null); //$NON-NLS-1$
		attribute(openAtApplicationBinaryEClass, OPEN_AT_APPLICATION_BINARY__COMPONENTS, mapEDataType, "components", null); //$NON-NLS-1$

		// Literals are added in the order of each Java enum's values().
		enumeration(portStateEEnum, PortState.class, PortState.values());
		enumeration(targetStateEEnum, TargetState.class, TargetState.values());
		enumeration(portTypeEEnum, PortType.class, PortType.values());

		// IProject, Map and RemoteTracesDatabase are non-serializable; only File can be written
		// out as a value.
		initEDataType(iProjectEDataType, IProject.class, "IProject", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEDataType(fileEDataType, File.class, "File", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEDataType(mapEDataType, Map.class, "Map", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEDataType(remoteTracesDatabaseEDataType, RemoteTracesDatabase.class, "RemoteTracesDatabase", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$

		// Attaches the package to a resource under its namespace URI, so its classifiers get a
		// resource-based address when model objects refer to them.
		createResource(eNS_URI);
	}

	/**
	 * Initializes a single-valued, changeable attribute.
	 */
	private void attribute(EClass owner, int featureId, EClassifier type, String name, String defaultValue) {
		// Subtracting the inherited count (feature count minus own features) turns an id into a
		// local index; with 5 inherited and 4 own features the count is 9, so id 6 becomes 6 - (9
		// - 4) = 1, the second own feature.
		EAttribute attribute = (EAttribute) owner.getEStructuralFeatures().get(featureId - (owner.getFeatureCount() - owner.getEStructuralFeatures().size()));
		// Each attribute is optional and single-valued (0..1), changeable and not unsettable, and
		// none is an id.
		initEAttribute(attribute, type, name, defaultValue, 0, 1, owner.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

	/**
	 * Initializes a changeable, non-resolving reference.
	 */
	private void reference(EClass owner, int featureId, EClass type, String name, boolean containment, int upperBound) {
		EReference reference = (EReference) owner.getEStructuralFeatures().get(featureId - (owner.getFeatureCount() - owner.getEStructuralFeatures().size()));
		// References have no opposite, a lower bound of 0 and no proxy resolution; containment and
		// upper bound come from each call.
		initEReference(reference, type, null, name, null, 0, upperBound, owner.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, containment, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

	/**
	 * Initializes an enumeration with the literals of its Java enum.
	 */
	private void enumeration(EEnum eEnum, Class<?> instanceClass, Enumerator[] literals) {
		// The EEnum takes its name from the Java enum's simple class name.
		initEEnum(eEnum, instanceClass, instanceClass.getSimpleName());
		for (Enumerator literal : literals) {
			addEEnumLiteral(eEnum, literal);
		}
	}
}
