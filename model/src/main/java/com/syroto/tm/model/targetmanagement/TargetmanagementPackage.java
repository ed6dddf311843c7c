/*
 * Declares the model's metadata as constants: the package's name, namespace and prefix, an integer
 * id for each classifier, and for each class the ids of its features in order, followed by their
 * count. The impl classes switch on these ids in eGet, eSet and eIsSet. The nested Literals turn
 * the ids into the feature objects of the registered package instance, so each id must match the
 * position of its feature in the class the package implementation builds. Inherited features come
 * first: a subclass's own ids start at its parent's feature count.
 */
package com.syroto.tm.model.targetmanagement;

import com.syroto.tm.model.targetmanagement.impl.TargetmanagementPackageImpl;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The package of the model: its classes and their feature ids, and the features as
 * {@link Literals}. Target extends the package manager's CoreTargetPlatform, so its own feature ids
 * follow CoreTargetPlatform's (usedFirmware).
 */
public interface TargetmanagementPackage extends EPackage {

	/**
	 * Name of the package; the namespace prefix below uses the same text.
	 */
	String eNAME = "targetmanagement"; //$NON-NLS-1$

	/**
	 * Namespace URI that keys the package in the EMF package registry and in serialized instances.
	 */
	String eNS_URI = "http://www.syroto.com/tm/model/targetmanagement"; //$NON-NLS-1$

	/**
	 * Prefix paired with the namespace URI in serialized instances.
	 */
	String eNS_PREFIX = "targetmanagement"; //$NON-NLS-1$

	/** The single instance. */
	TargetmanagementPackage eINSTANCE = TargetmanagementPackageImpl.init();

	/**
	 * Classifier ids: the six classes take 0 to 5 in declaration order, then the enums and data
	 * types continue from 6.
	 */
	int TARGET_MANAGER = 0;

	/**
	 * The computerPorts map is TargetManager's only feature, so its feature count is 1.
	 */
	int TARGET_MANAGER__COMPUTER_PORTS = 0;

	int TARGET_MANAGER_FEATURE_COUNT = 1;

	/**
	 * Class of the entries of TargetManager.computerPorts: key 0 is the port name and value 1 the
	 * ComputerPort, two features in all.
	 */
	int STRING_TO_COMPUTER_PORT_MAP_ENTRY = 1;

	int STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY = 0;

	int STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE = 1;

	int STRING_TO_COMPUTER_PORT_MAP_ENTRY_FEATURE_COUNT = 2;

	/**
	 * ComputerPort has no parent features, so its ids run from 0 to 11 and ComputerPortImpl's
	 * eGet, eSet and eIsSet switch on them; the count, 12, is one past the last id.
	 */
	int COMPUTER_PORT = 2;

	int COMPUTER_PORT__NAME = 0;

	int COMPUTER_PORT__STATE = 1;

	int COMPUTER_PORT__LAST_DETECTED_TARGET_STATE = 2;

	int COMPUTER_PORT__TYPE = 3;

	int COMPUTER_PORT__ASSOCIATED_PROJECT = 4;

	int COMPUTER_PORT__CONNECTED_TO = 5;

	int COMPUTER_PORT__TARGET = 6;

	int COMPUTER_PORT__BAUDRATE = 7;

	int COMPUTER_PORT__DATABIT = 8;

	int COMPUTER_PORT__PARITY = 9;

	int COMPUTER_PORT__STOPBIT = 10;

	int COMPUTER_PORT__FLOW_CONTROL = 11;

	int COMPUTER_PORT_FEATURE_COUNT = 12;

	/**
	 * Target extends CoreTargetPlatform, whose features keep their own ids; usedFirmware is taken
	 * straight from WpkgPackage.
	 */
	int TARGET = 3;

	int TARGET__USED_FIRMWARE = WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE;

	/**
	 * Target's first own feature takes the parent's feature count as its id, and every later one
	 * is an offset from it. With a parent count of N, serialNumber is N+1, axfFile is N+16 and the
	 * count is N+17, for seventeen own features. A change in CoreTargetPlatform's count shifts all
	 * of them together.
	 */
	int TARGET__WCPU_TYPE = WpkgPackage.CORE_TARGET_PLATFORM_FEATURE_COUNT;

	int TARGET__SERIAL_NUMBER = TARGET__WCPU_TYPE + 1;

	int TARGET__IMEI = TARGET__WCPU_TYPE + 2;

	int TARGET__TOTAL_RAM_SIZE = TARGET__WCPU_TYPE + 3;

	int TARGET__TOTAL_FLASH_SIZE = TARGET__WCPU_TYPE + 4;

	int TARGET__MAX_OAT_APP_FLASH_SIZE = TARGET__WCPU_TYPE + 5;

	int TARGET__MAX_AD_FLASH_SIZE = TARGET__WCPU_TYPE + 6;

	int TARGET__LOCAL_PORT_ID = TARGET__WCPU_TYPE + 7;

	int TARGET__BINARIES_LOADED = TARGET__WCPU_TYPE + 8;

	int TARGET__BOOTLOADER_BINARY = TARGET__WCPU_TYPE + 9;

	int TARGET__FIRMWARE_BINARY = TARGET__WCPU_TYPE + 10;

	int TARGET__OPENAT_APP_BINARY = TARGET__WCPU_TYPE + 11;

	int TARGET__TRACE_LABELS = TARGET__WCPU_TYPE + 12;

	int TARGET__TRACE_LEVELS = TARGET__WCPU_TYPE + 13;

	int TARGET__CSV_FILE = TARGET__WCPU_TYPE + 14;

	int TARGET__SYMBOLS_FILE = TARGET__WCPU_TYPE + 15;

	int TARGET__AXF_FILE = TARGET__WCPU_TYPE + 16;

	int TARGET_FEATURE_COUNT = TARGET__WCPU_TYPE + 17;

	/**
	 * EmbeddedBinary has five features, 0 to 4, which its subclass inherits at the same ids.
	 */
	int EMBEDDED_BINARY = 4;

	int EMBEDDED_BINARY__VERSION = 0;

	int EMBEDDED_BINARY__SIZE = 1;

	int EMBEDDED_BINARY__BUILD_DATE = 2;

	int EMBEDDED_BINARY__CHECKSUM = 3;

	int EMBEDDED_BINARY__START_ADDRESS = 4;

	int EMBEDDED_BINARY_FEATURE_COUNT = 5;

	int OPEN_AT_APPLICATION_BINARY = 5;

	/**
	 * OpenAtApplicationBinary's own features follow the five inherited ones: started is 5, name 6,
	 * companyName 7, components 8, and the count is 9.
	 */
	int OPEN_AT_APPLICATION_BINARY__STARTED = EMBEDDED_BINARY_FEATURE_COUNT;

	int OPEN_AT_APPLICATION_BINARY__NAME = EMBEDDED_BINARY_FEATURE_COUNT + 1;

	int OPEN_AT_APPLICATION_BINARY__COMPANY_NAME = EMBEDDED_BINARY_FEATURE_COUNT + 2;

	int OPEN_AT_APPLICATION_BINARY__COMPONENTS = EMBEDDED_BINARY_FEATURE_COUNT + 3;

	int OPEN_AT_APPLICATION_BINARY_FEATURE_COUNT = EMBEDDED_BINARY_FEATURE_COUNT + 4;

	/**
	 * The three enums, PortState, TargetState and PortType, take classifier ids 6 to 8 in that
	 * order.
	 */
	int PORT_STATE = 6;

	int TARGET_STATE = 7;

	int PORT_TYPE = 8;

	/**
	 * Data types wrap Java types used as attribute values, such as ComputerPort.associatedProject,
	 * which Literals holds as an EAttribute rather than an EReference.
	 */
	int IPROJECT = 9;

	int FILE = 10;

	int MAP = 11;

	int REMOTE_TRACES_DATABASE = 12;

	/**
	 * @return the TargetManager class
	 */
	EClass getTargetManager();

	/**
	 * @return the class of the entries of TargetManager.computerPorts
	 */
	EClass getStringToComputerPortMapEntry();

	/**
	 * @return the ComputerPort class
	 */
	EClass getComputerPort();

	/**
	 * @return the Target class
	 */
	EClass getTarget();

	/**
	 * @return the EmbeddedBinary class
	 */
	EClass getEmbeddedBinary();

	/**
	 * @return the OpenAtApplicationBinary class
	 */
	EClass getOpenAtApplicationBinary();

	/**
	 * @return Target.traceLevels, the same object as {@link Literals#TARGET__TRACE_LEVELS}
	 */
	EAttribute getTarget_TraceLevels();

	/**
	 * @return the factory
	 */
	TargetmanagementFactory getTargetmanagementFactory();

	/**
	 * The features of the model.
	 */
	interface Literals {

		/**
		 * Each literal looks up its feature by id in eINSTANCE's class and casts it to EAttribute
		 * or EReference. The cast must match how the package implementation builds the feature, or
		 * initializing Literals fails with a ClassCastException. Not every feature has a literal:
		 * ComputerPort's name, type, target and serial settings are reached only by id.
		 */
		EReference TARGET_MANAGER__COMPUTER_PORTS = (EReference) eINSTANCE.getTargetManager().getEStructuralFeature(TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS);

		EAttribute COMPUTER_PORT__STATE = (EAttribute) eINSTANCE.getComputerPort().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__STATE);

		EAttribute COMPUTER_PORT__LAST_DETECTED_TARGET_STATE = (EAttribute) eINSTANCE.getComputerPort().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE);

		EAttribute COMPUTER_PORT__ASSOCIATED_PROJECT = (EAttribute) eINSTANCE.getComputerPort().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__ASSOCIATED_PROJECT);

		EReference COMPUTER_PORT__CONNECTED_TO = (EReference) eINSTANCE.getComputerPort().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__CONNECTED_TO);

		EAttribute TARGET__WCPU_TYPE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__WCPU_TYPE);

		EAttribute TARGET__SERIAL_NUMBER = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__SERIAL_NUMBER);

		EAttribute TARGET__IMEI = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__IMEI);

		EAttribute TARGET__TOTAL_RAM_SIZE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE);

		EAttribute TARGET__TOTAL_FLASH_SIZE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE);

		EAttribute TARGET__MAX_OAT_APP_FLASH_SIZE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE);

		EAttribute TARGET__MAX_AD_FLASH_SIZE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE);

		EAttribute TARGET__LOCAL_PORT_ID = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__LOCAL_PORT_ID);

		EAttribute TARGET__BINARIES_LOADED = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__BINARIES_LOADED);

		EReference TARGET__BOOTLOADER_BINARY = (EReference) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__BOOTLOADER_BINARY);

		EReference TARGET__FIRMWARE_BINARY = (EReference) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__FIRMWARE_BINARY);

		EReference TARGET__OPENAT_APP_BINARY = (EReference) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__OPENAT_APP_BINARY);

		EAttribute TARGET__TRACE_LABELS = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__TRACE_LABELS);

		/**
		 * Taken from getTarget_TraceLevels() rather than looked up by id; both give the same
		 * object.
		 */
		EAttribute TARGET__TRACE_LEVELS = eINSTANCE.getTarget_TraceLevels();

		EAttribute TARGET__CSV_FILE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__CSV_FILE);

		EAttribute TARGET__SYMBOLS_FILE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__SYMBOLS_FILE);

		EAttribute TARGET__AXF_FILE = (EAttribute) eINSTANCE.getTarget().getEStructuralFeature(TargetmanagementPackage.TARGET__AXF_FILE);

		EAttribute EMBEDDED_BINARY__VERSION = (EAttribute) eINSTANCE.getEmbeddedBinary().getEStructuralFeature(TargetmanagementPackage.EMBEDDED_BINARY__VERSION);

		EAttribute EMBEDDED_BINARY__SIZE = (EAttribute) eINSTANCE.getEmbeddedBinary().getEStructuralFeature(TargetmanagementPackage.EMBEDDED_BINARY__SIZE);

		EAttribute EMBEDDED_BINARY__BUILD_DATE = (EAttribute) eINSTANCE.getEmbeddedBinary().getEStructuralFeature(TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE);

		EAttribute EMBEDDED_BINARY__CHECKSUM = (EAttribute) eINSTANCE.getEmbeddedBinary().getEStructuralFeature(TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM);

		EAttribute EMBEDDED_BINARY__START_ADDRESS = (EAttribute) eINSTANCE.getEmbeddedBinary().getEStructuralFeature(TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS);

		EAttribute OPEN_AT_APPLICATION_BINARY__STARTED = (EAttribute) eINSTANCE.getOpenAtApplicationBinary().getEStructuralFeature(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED);

		EAttribute OPEN_AT_APPLICATION_BINARY__NAME = (EAttribute) eINSTANCE.getOpenAtApplicationBinary().getEStructuralFeature(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME);

		EAttribute OPEN_AT_APPLICATION_BINARY__COMPANY_NAME = (EAttribute) eINSTANCE.getOpenAtApplicationBinary().getEStructuralFeature(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME);

		EAttribute OPEN_AT_APPLICATION_BINARY__COMPONENTS = (EAttribute) eINSTANCE.getOpenAtApplicationBinary().getEStructuralFeature(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS);
	}
}
