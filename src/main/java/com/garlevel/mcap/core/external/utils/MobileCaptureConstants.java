/*
 * Shared string and integer constants: configuration file names and property keys, authentication
 * message keys, channel and OS identifiers, code and message pairs, and social-service
 * identifiers. Callers match these values exactly, so changing a value changes which file is read
 * or which key or identifier is recognized.
 */
package com.garlevel.mcap.core.external.utils;

/**
 * Constants to be used in this project
 *
 */
public class MobileCaptureConstants 
{
	//Configuration File Paths
	public static final String CONFIG_FILE_PATH_PROPERTY_FILE = "NGConfigFilePath";
	/**
	 * Most entries in this group are bare file names rather than full paths;
	 * CONFIG_FILE_PATH_PROPERTY_FILE and CONFIG_FILE_PATH_PROPERTY hold names used to locate them.
	 */
	public static final String ESSENTIAL_OBJECT_RECONSTRUCTION_CONFIG_FILE = "EssentialObjectReconstructor.xml";	
	public static final String CONFIG_FILE_PATH_PROPERTY = "configfilepath";
	public static final String CONFIG_File_PATH = "NGMobileCapture";
	public final static String ORGANIZATION_CONFIG_FILE = "Organization.xml";
	public final static String CLOUD_CONFIG_FILE = "Cloud.xml";
	public final static String SOLUTION_CONFIG_FILE = "Solutions.xml";
	public final static String ESSENTIAL_IDENTITY_PROVIDER_CONFIG_FILE = "EssentialIdentityProviders.xml";
	public static final String ESSENTIAL_SUBMISSION_MANAGER_CONFIG_FILE = "EssentialSubmissionManagers.xml";
	public static final String SOLUTION_VERSION = "3.2";
	public static final String Operation="OPERATION";
	/**
	 * Unlike the entries around it, this field is not final, so it can be reassigned at runtime
	 * and every reader sees the latest assignment.
	 */
	public static String HIBERNATE_CONFIG_FILE = "hibernate.cfg.xml";
	public static final String ESSENTIAL_ORG_CONTEXT_PROVIDER_CONFIG_FILE = "EssentialOrgContextProviders.xml";
	public static final String ESSENTIAL_TEMPLATE_MANAGER_CONFIG_FILE = "EssentialTemplateManagers.xml";	
	public static final String ESSENTIAL_PAYMENT_GATEWAY_CONFIG_FILE = "EssentialPaymentGateways.xml";
	public static final String ESSENTIAL_IMAGE_PROCESSORS_CONFIG_FILE = "EssentialImageProcessors.xml";
	public static final String ESSENTIAL_MASTERS_MANAGEMENT_CONFIG_FILE = "EssentialMastersManagement.xml";		
	public final static String ESSENTIAL_SINGLE_WINDOW_CONFIG_FILE = "EssentialSingleWindow.xml";
	/**
	 * Unlike most of its neighbours, this value carries no file extension.
	 */
	public final static String CUSTOM_CONFIG_FILE = "mcapcustum";	
	public static final String AADHAR_CONFIG_FILE = "authclient.properties";

	
	
	
	
	// Authentication messages
	public static final String API_CALL_AUTHENTICATE="Authenticate";
	public static final String ORG_ID="OrgId";
	public static final String APK_ID="ApkId";
	public static final String USERNAME="Username";
	public static final String PASSWORD="Password";
	public static final String IMEINumber="IMEINumber";
	
	/**
	 * Identifiers for the channel a device comes through; the third-party channel has per-OS info
	 * fields below.
	 */
	public static final String DIRECT_CHANNEL="directChannel";
	public static final String THIRD_PARTY_CHANNEL="thirdParty";
	public static final String HYBRID_CHANNEL="hybridChannel";
	public static final String MDM_CHANNEL="mdm";
	
	//Third party Channel information fields
	public final static String THIRDPARTY_CHANNEL_INFO_ANDROID = "thirdPartyChannelInfo_Android";
	public final static String THIRDPARTY_CHANNEL_INFO_IOS = "thirdPartyChannelInfo_iOS";
	public final static String THIRDPARTY_CHANNEL_INFO_WINDOWS = "thirdPartyChannelInfo_Windows";
	
	//Os names
	public static final String DEVICE_OS_ANDROID ="android";
	public static final String DEVICE_OS_IOS ="iOS";
	public static final String DEVICE_OS_WINDOWS ="windows";
	
	//ERROR Code List
	public static final int ERR_CODE_TIFCONVERT = 2018;
	public static final String ERR_MESS_TIFCONVERT = "ERR_MESS_TIFCONVERT";
	
	//Success Report
	public static final int CODE_SUCCESS = 0;
	public static final String MESS_SUCCESS = "MESS_SUCCESS";
	public static final String message_success = "SUCCESS";
	

	public static final String SPREEDLY_PROPERTIES="spreedly_payment.properties";
	
	
	//Social Services files
	public static final String SOCIAL_SERVICE_PROVIDER_CONFIG_FILE  =  "SocialServiceProvider.xml";
	public static final String SOCIAL_APIS  =  "SocialApis.xml";
	public static final String FACEBOOK_IDENTIFIER  =  "facebook";
	public static final String TWITTER_IDENTIFIER  =  "twitter";
	public static final String SOCIAL_CODE  =  "code";
	public static final String SOCIAL_USERID  =  "userId";

	public static final String Data_Mode="direct_chunksOnFileSystem";
	


}
