/*
 * SAX handler that turns a manifest XML document into a flat set of FileMetadata. Each container
 * element yields one directory entry, and each resource element yields one file entry whose path
 * joins the container name and resource name. Fields carry state between callbacks: the open
 * container's name, deploy type and type, the current container and resource metadata, and the
 * DELETE action set inside a deleted element. Property, inputs and input elements are stored as
 * JSON in the user attributes of the current resource, or of the current container when no
 * resource is open. Container and resource names must be relative and have no ".." segments.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ZOSPackageXMLHandler extends DefaultHandler {

	/**
	 * Element and attribute names shared with ZOSPackageManifestBuilder, so writing and parsing
	 * use one vocabulary.
	 */
	public static final String MANIFEST_ELEMENT = "manifest";
	public static final String CONTAINER_ELEMENT = "container";
	public static final String RESOURCE_ELEMENT = "resource";
	public static final String PROPERTY_ELEMENT = "property";
	public static final String DELETED_ELEMENT = "deleted";
	public static final String INPUTS_ELEMENT = "inputs";
	public static final String INPUTS_ELEMENT_URL_ATTR = "url";
	public static final String INPUT_ELEMENT = "input";
	
	public static final String NAME_ATTRIBUTE = "name";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String LAST_MODIFIED_ATTRIBUTE = "lastModifiedTimestamp";
	/**
	 * Pattern used both to parse and to format lastModifiedTimestamp, in the default time zone of
	 * SimpleDateFormat.
	 */
	public static final String LAST_MODIFIED_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	public static final String DEPLOY_TYPE_ATTRIBUTE = "deployType";

	public static final String PROPERTY_NAME_ATTRIBUTE = "name";
	public static final String PROPERTY_VALUE_ATTRIBUTE = "value";

	/**
	 * Containers outside a deleted element get ADD; inside one they get DELETE and their path gets
	 * the _DELETE suffix. Containers without a type attribute get PDS.
	 */
	public static final String DEFAULT_CONTAINER_ACTION = "ADD";
	public static final String DELETE_CONTAINER_ACTION = "DELETE";
	public static final String DEFAULT_CONTAINER_TYPE = "PDS";
	public static final String DELETE_CONTAINER_PATH_SUFFIX = "_DELETE";
	
	/**
	 * Keys inside FileMetadata user attributes: the customer properties object, the resource
	 * inputs object and, within it, the inputs array. The version key is written whenever a fresh
	 * user attributes object is created.
	 */
	public static final String ZOS_CUSTOMER_PROPERTIES_KEY = "zOSCustomerPropertiesKey";
	public static final String ZOS_RESOURCE_INPUTS_KEY = "zOSResourceInputsKey";
	public static final String ZOS_RESOURCE_INPUTS = "zOSResourceInputs";
	public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY = "zOSFileUserAttributesVersion";
	public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION = "1";
	
	/**
	 * Kept from container start to container end, so resources in between use it as path prefix
	 * and as fallback deploy type.
	 */
	private String containerName;
	private String containerDeployType = null;
	/**
	 * Collects every container and resource metadata created; as a HashSet its iteration order
	 * depends on FileMetadata hashing.
	 */
	private Set<FileMetadata> metadata = new HashSet<FileMetadata>();
	private FileMetadata currentContainerFileMetaData = null;
	private FileMetadata currentResourceFileMetaData = null;
	/**
	 * Non-null only between the start and end of a deleted element.
	 */
	private String currentContainerAction = null;
	private String currentContainerType = null;

	/**
	 * Dispatches on the qualified name only; namespace and local name are ignored, and unknown
	 * elements are skipped silently.
	 */
	@Override
	public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
		if (qName.equals(MANIFEST_ELEMENT)) {
			handleManifestStart(attrs);
		} else if (qName.equals(CONTAINER_ELEMENT)) {	
			handleContainerStart(attrs);
		} else if (qName.equals(RESOURCE_ELEMENT)) {
			handleResourceStart(attrs);
		} else if (qName.equals(PROPERTY_ELEMENT)) {
			handlePropertyStart(attrs);
		} else if (qName.equals(DELETED_ELEMENT)) {
			handleDeletedStart(attrs);
		} else if (qName.equals(INPUTS_ELEMENT)) {
			handleInputsStart(attrs);
		} else if (qName.equals(INPUT_ELEMENT)) {
			handleInputStart(attrs);
		}
	}

	@Override
	public void endElement(String ns, String localName, String qName) throws SAXException {
		if (qName.equals(MANIFEST_ELEMENT)) {
			handleManifestEnd();
		} else if (qName.equals(CONTAINER_ELEMENT)) {	
			handleContainerEnd();
		} else if ( qName.equals(RESOURCE_ELEMENT) ) {
			handleResourceEnd();
		} else if ( qName.equals(PROPERTY_ELEMENT) ) {
			handlePropertyEnd();
		} else if ( qName.equals(DELETED_ELEMENT) ) {
			handleActionEnd();
		} else if (qName.equals(INPUTS_ELEMENT)) {
			handleInputsEnd();
		} else if (qName.equals(INPUT_ELEMENT)) {
			handleInputEnd();
		}
	}

	private void handleManifestStart(Attributes attrs) {
		//nothing to do
	}

	private void handleManifestEnd() {
		//nothing to do
	}

	/**
	 * Reads the name, deployType and type attributes; other attributes are ignored.
	 */
	private void handleContainerStart(Attributes attrs) throws SAXException {
		String qName;
		String value;
		for ( int i = 0; i < attrs.getLength(); i++ ) {
			qName = attrs.getQName(i);
			value = attrs.getValue(i);
			if (qName.equals(NAME_ATTRIBUTE)) {
				containerName = value;
				
				// Checked on the raw attribute, so a literal CURRENT_DIRECTORY_PLACEHOLDER in the
				// XML is refused even though "." is mapped to that name below.
				if (StringUtils.isEmpty(containerName)) {
					throw new SAXException("Container name empty.");
				} else if (StringUtils.equals(containerName, "CURRENT_DIRECTORY_PLACEHOLDER")) {
					throw new SAXException("Container name CURRENT_DIRECTORY_PLACEHOLDER can not be processed.");
				}
				
			} else if (qName.equals(DEPLOY_TYPE_ATTRIBUTE)) { 
				containerDeployType = value;
			} else if(qName.equals(TYPE_ATTRIBUTE)) {
			    currentContainerType  = value;
			} 
		}
		
		// A "directory" container named "." means the current directory, which is not allowed as file path.
	    // Here we replace "." with CURRENT_DIRECTORY_PLACEHOLDER 
		if (StringUtils.equalsIgnoreCase(currentContainerType, "directory") && StringUtils.equals(containerName, ".")) {
	        containerName = "CURRENT_DIRECTORY_PLACEHOLDER";
	    }
		
		// Reached when the element has no name attribute at all.
		if (containerName == null) {
			throw new SAXException("Container name empty.");
		}
		
		// Runs before the suffix is appended for deleted containers, so a name ending in _DELETE
		// in the result can only come from a deleted element.
		if (containerName.endsWith(ZOSPackageXMLHandler.DELETE_CONTAINER_PATH_SUFFIX)) {
			throw new SAXException("Directory with surffix _DELETE can not be processed.");
		}
		
		if (!isRelativePathInsideRoot(containerName)) {
			throw new SAXException(String.format("Container name '%s' can not be processed.", containerName));
		}
		
		FileMetadata fileMetadata = null;
		try {
			// The reference comparison holds when handleDeletedStart has assigned this same
			// constant.
			if (currentContainerAction == ZOSPackageXMLHandler.DELETE_CONTAINER_ACTION) {
				containerName += ZOSPackageXMLHandler.DELETE_CONTAINER_PATH_SUFFIX;
			}
			// Every container is recorded as a directory with size 0, whatever its type attribute
			// says.
			fileMetadata = new FileMetadata(FileMetadata.Type.DIRECTORY , containerName, 0L); //it is assumed here that all containers are directories
			if (containerDeployType != null) {
				fileMetadata.setZosDeployType(containerDeployType);
			}
			if (currentContainerAction != null) {
				fileMetadata.setZosDeployAction(currentContainerAction);
			} else {
				fileMetadata.setZosDeployAction(DEFAULT_CONTAINER_ACTION);
			}
			if (currentContainerType != null) {
				fileMetadata.setZosContainerType(currentContainerType);
			} else {
				fileMetadata.setZosContainerType(DEFAULT_CONTAINER_TYPE);
			}
			currentContainerFileMetaData = fileMetadata;

		} catch (Exception e) {
			currentContainerFileMetaData = null;
			throw new SAXException(String.format("Failed to create FileMetadata for container name '%s", containerName), e);
		}
		// Added only after the metadata is fully built; on failure nothing is added.
		metadata.add(fileMetadata);
	}

	/**
	 * Clears container state, so a resource outside any container finds containerName null.
	 */
	private void handleContainerEnd() {
		containerName = null;
		containerDeployType = null;
		currentContainerFileMetaData = null;
		currentContainerType = null;
	}
	
	private void handleDeletedStart(Attributes attrs) throws SAXException {
		currentContainerAction = ZOSPackageXMLHandler.DELETE_CONTAINER_ACTION;
	}

	/**
	 * Runs at the end of a deleted element; containers after it revert to ADD.
	 */
	private void handleActionEnd() {
		currentContainerAction = null;
	}

	/**
	 * A resource without a name attribute creates no metadata and leaves
	 * currentResourceFileMetaData unchanged.
	 */
	private void handleResourceStart(Attributes attrs) throws SAXException {

		String qName;
		String value;
		String resourceName = null;
		String lastModifiedString = null;
		String deployType = null;
		String resourceType = null;
		for ( int i = 0; i < attrs.getLength(); i++ ) {
			qName = attrs.getQName(i);
			value = attrs.getValue(i);
			if (qName.equals(NAME_ATTRIBUTE)) {
				resourceName = value;
			} else if (qName.equals(LAST_MODIFIED_ATTRIBUTE)) {
				lastModifiedString = value; //formatted string to be converted to long later
			} else if (qName.equals(DEPLOY_TYPE_ATTRIBUTE)) {
				deployType = value;
			} else if (qName.equals(TYPE_ATTRIBUTE) ) {
			    resourceType = value;
			}
		}


		if(resourceName != null){			
			if (!isRelativePathInsideRoot(resourceName)) {
				throw new SAXException(String.format("Resource name '%s' can not be processed.", resourceName));
			}
			FileMetadata fileMetadata = null;
			try {
				String path;
				// For example, container SRC and resource PGM1 give SRC/PGM1 where File.separator
				// is "/". Outside a container, containerName is null, so concat throws and the
				// catch below reports it as a SAXException.
				path = containerName.concat(File.separator).concat(resourceName);
				fileMetadata = new FileMetadata(FileMetadata.Type.FILE, path, 0L); //assuming all content to be a file here
				// A missing or blank timestamp leaves lastModified untouched.
				if (null != lastModifiedString && lastModifiedString.trim().length() > 0 ) {
					Long lastModified = convertDateStringToLong(lastModifiedString);
					fileMetadata.setLastModified(lastModified);
				}
				if(deployType != null) {
					fileMetadata.setZosDeployType(deployType);
				} else {
					// Falls back to the enclosing container's deployType, which may itself be
					// null.
					fileMetadata.setZosDeployType(containerDeployType); //set this to container deploy type if not otherwise set
				}
				// Without a type attribute no container type is set on the resource.
				if (null != resourceType) {
				    fileMetadata.setZosContainerType(resourceType);   
				}
				currentResourceFileMetaData = fileMetadata;
			} catch (Exception e) {
				currentResourceFileMetaData = null;
				throw new SAXException(String.format("Failed to create FileMetadata for resource name '%s",resourceName), e);
			}
			metadata.add(fileMetadata);
		}
	}

	private void handleResourceEnd() {
		currentResourceFileMetaData = null;
	}

	/**
	 * Add a custom property 
	 * @param attrs attributes of the property element
	 * @throws SAXException
	 */
	private void handlePropertyStart(Attributes attrs) throws SAXException {
		// A property without a name is dropped; a missing value becomes the empty string.
		String qName;
		String value;
		String propertyName = null;
		String propertyValue = null;
		for ( int i = 0; i < attrs.getLength(); i++ ) {
			qName = attrs.getQName(i);

			value = attrs.getValue(i);
			if (qName.equals(PROPERTY_NAME_ATTRIBUTE)) {
				propertyName = value;
			}else if (qName.equals(PROPERTY_VALUE_ATTRIBUTE)) { 
				propertyValue = value;
			}
		}
		if(propertyName != null) {
			if (null == propertyValue) {
				propertyValue = "";
			}
			addCustomerProperty(propertyName, propertyValue);
		}
	}

	private void handlePropertyEnd() {
		//nothing to do
	}

	/**
	 * Add a custom property to the current resource, or to the current container if there is no resource
	 * @param propertyName name of the property
	 * @param propertyValue value of the property
	 * @throws SAXException
	 */

	private void addCustomerProperty(String propertyName, String propertyValue ) throws SAXException {

		// The innermost open element wins, resource before container; a property outside both is
		// dropped without error.
		FileMetadata fileMetaDataToAdd = (null != currentResourceFileMetaData) ? currentResourceFileMetaData : currentContainerFileMetaData;
		JSONObject userAttributes = null;
		if(null != fileMetaDataToAdd) {
			userAttributes = fileMetaDataToAdd.getUserAttributes();
			try {
				// A fresh user attributes object always starts with the version marker.
				if (null == userAttributes) {
					userAttributes = new JSONObject();
					userAttributes.put(ZOSPackageXMLHandler.ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOSPackageXMLHandler.ZOS_FILE_USER_ATTRIBUTES_VERSION);
				}
				JSONObject customerProperties = null;

				if (userAttributes.has(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY)) {
					customerProperties = userAttributes.getJSONObject(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY);
				}else{
					customerProperties = new JSONObject();
				}
				// A repeated property name overwrites the earlier value.
				customerProperties.put(propertyName, propertyValue);
				userAttributes.put(ZOS_CUSTOMER_PROPERTIES_KEY, customerProperties);

				fileMetaDataToAdd.setUserAttributes(userAttributes);
			} catch (Exception e) {
				throw new SAXException(String.format("Failed to create FileMetadata for customer property name %s",propertyName), e);
			}
		}
	}
    
    /**
     * Store the attributes of the inputs element (such as url) at the same level as the zOSResourceInputs list
     * @param attrs attributes of the inputs element
     * @throws SAXException
     */
    private void handleInputsStart(Attributes attrs) throws SAXException {
        // Chooses the target the same way as for properties.
        FileMetadata fileMetaDataToAdd = (null != currentResourceFileMetaData) ? currentResourceFileMetaData : currentContainerFileMetaData;
        JSONObject userAttributes = null;
        if(null != fileMetaDataToAdd) {
            userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                if (null == userAttributes) {
                    userAttributes = new JSONObject();
                    userAttributes.put(ZOSPackageXMLHandler.ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOSPackageXMLHandler.ZOS_FILE_USER_ATTRIBUTES_VERSION);
                }
                
                JSONObject resourceInputs = null;
                if (userAttributes.has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY)) {
                    resourceInputs = userAttributes.getJSONObject(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY);  
                }else{
                    resourceInputs = new JSONObject();
                }
                
                String qName;
                String value;

                // Copies every attribute that has a non-empty name and a value, such as url.
                // Repeated inputs elements on one target merge into the same object, with later
                // values overwriting earlier ones.
                for ( int i = 0; i < attrs.getLength(); i++ ) {
                    qName = attrs.getQName(i);

                    value = attrs.getValue(i);
                    if (null != qName && qName.length() > 0 && null != value) {
                        resourceInputs.put(qName, value);
                    }
                }

                // Stored again so that a newly created inputs object is reachable from the user
                // attributes.
                userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);

                fileMetaDataToAdd.setUserAttributes(userAttributes);
            } catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
            }
        }
    }
    
    private void handleInputsEnd() {
        //nothing to do
    }
	/**
	 * Add one input to the zOSResourceInputs list; an inputs element may hold several
	 * @param attrs attributes of the input element
	 * @throws SAXException
	 */
	private void handleInputStart(Attributes attrs) throws SAXException {
		// Input entries attach to the same target as the enclosing inputs element, which in the
		// builder's layout has already created the user attributes.
		FileMetadata fileMetaDataToAdd = (null != currentResourceFileMetaData) ? currentResourceFileMetaData : currentContainerFileMetaData;
		JSONObject userAttributes = null;
		if(null != fileMetaDataToAdd) {
			userAttributes = fileMetaDataToAdd.getUserAttributes();
			try {
				JSONArray jsonArrayObjects = null;
				JSONObject resourceInputs = null;
				// When no inputs object exists yet, a new one is created here and attached below.
				if(userAttributes.has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY)){
					resourceInputs = userAttributes.getJSONObject(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY);
					if(resourceInputs.has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS)){
						jsonArrayObjects = (JSONArray) resourceInputs.get(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS);  
					}else{
						jsonArrayObjects = new JSONArray();
					}
				}else{
					resourceInputs = new JSONObject();
					jsonArrayObjects = new JSONArray();
				}
				
				String qName;
				String value;
				JSONObject resourceInput = new JSONObject();
				for ( int i = 0; i < attrs.getLength(); i++ ) {
					qName = attrs.getQName(i);
					value = attrs.getValue(i);
					if(null != qName && qName.length() > 0 && null != value){
						resourceInput.put(qName, value);
					}
					
				}
				// Appends one object per input element, so several inputs keep their document
				// order in the array.
				jsonArrayObjects.put(resourceInput);
				resourceInputs.put(ZOS_RESOURCE_INPUTS, jsonArrayObjects);
				userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);
			} catch (Exception e) {
				throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
			}
		}
	}

	private void handleInputEnd() {
		//nothing to do
	}

	/**
	 * Rejects names starting with / or \, names absolute on the running platform, and any / or \
	 * separated segment equal to "..". For example, "lib/../etc" splits into lib, .. and etc and
	 * is refused, while "a/b..c" passes because no segment is exactly "..".
	 */
	private static boolean isRelativePathInsideRoot(String name) {
		if (name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) {
			return false;
		}
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * All-digit strings are read as epoch milliseconds, so "1500" becomes 1500. Anything else must
	 * match yyyy/MM/dd HH:mm:ss, or a ParseException propagates and the resource handler wraps it
	 * in a SAXException.
	 */
	private Long convertDateStringToLong(String dateString) throws ParseException {
		Long timestamp = null;
		if (StringUtils.isNumeric(dateString)) {
			timestamp =  Long.parseLong(dateString);
		} else {
			final SimpleDateFormat formatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT);
			Date date = formatter.parse(dateString.trim());
			timestamp = date.getTime();
		}
		return timestamp;
	}

	/**
	 * Formats to whole seconds, so milliseconds are lost when a value is written and parsed back.
	 */
	public static String convertLongDateToString(Long dateLong) {
		final SimpleDateFormat formatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT);
		return formatter.format(new Date(dateLong));
	}

	/**
	 * Returns the live set, not a copy, so it holds only the elements parsed so far.
	 */
	public Set<FileMetadata> getAllMetadata(){
		return this.metadata;
	}
}
