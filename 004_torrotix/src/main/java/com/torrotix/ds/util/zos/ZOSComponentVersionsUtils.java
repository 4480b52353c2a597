/*
 * Works out which z/OS artifacts a component's versions hold, and builds merged versions and
 * comparisons from the file metadata that VersionArtifactService returns for each version. A path
 * often carries the "_DELETE" suffix, which marks a deleted artifact, and removeDots can strip
 * leading qualifiers from it, so the helpers normalise paths before using them as map keys.
 * getNoRedundantVersionsForComponent walks the desired inventory and keeps only versions that add
 * something new. A merge chains getMergedFileMetadataVersionMap,
 * buildupMergedVersionMetaOnlyArtifactTree (which stamps each artifact with its source version),
 * calculateVersionMetas (which groups by that stamp), and finally packUpMergedPackageZip or
 * packUpMergedManifestXml, which write into the codestation. Every method is static, and all
 * working state travels in maps the caller passes in or the method creates.
 */
package com.torrotix.ds.util.zos;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageManifestBuilder;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.security.SecurityUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no instance state; callers share data only through the maps and sets they pass, some of
 * which these methods fill or change in place.
 */
public class ZOSComponentVersionsUtils 
{	
	/**
	 * Container type of a sequential dataset; in most methods such a directory counts as an
	 * artifact in its own right instead of a container of members.
	 */
	public static final String ZOS_SEQUENTIAL_DATASET_TYPE = "sequential";
	
	public static final String ZOS_USS_DIRECTORY_TYPE = "directory";
	
	public static final String ZOS_USS_FILE_TYPE = "file";
	
	public static final String ZOS_GENERIC_TYPE = "GENERIC";
	
	/**
	 * The values from here to ZOS_GENERIC_MEMBER_TYPE are the display type labels that
	 * getDisplayZosAtifactType emits for files.
	 */
	public static final String ZOS_PDS_MEMBER_TYPE = "PDS MEMBER";
	
	public static final String ZOS_GENERIC_MEMBER_TYPE = "GENERIC ARTIFACT";
	
	public static final String ZOS_DEPLOY_DELETE_ACTION = "DELETE";
	
	public static final String ZOS_DEPLOY_ADD_ACTION = "ADD";
	
	/**
	 * Marks a deleted artifact in a path, either at the end of a directory path or just before the
	 * last slash of a member path, e.g. "A.B_DELETE/M".
	 */
	public static final String DELETE_CONTAINER_PATH_SUFFIX = "_DELETE";
	
	/**
	 * Name given to the deploy type entry in the difference JSON objects.
	 */
	public static final String ZOS_DEPLOY_TYPE_KEY = "zosDeployType";
	
	/**
	 * Returned by getContainerType when a container directory has no z/OS container type set.
	 */
	public static final String ZOS_DEFAULT_CONTAINER_TYPE = "PDS";// For PDS and PDSE type
	
	/**
	 * Prefix that convertCurrentDirectoryName turns into ZOS_USS_CURRENTLY_DIRECTORY.
	 */
	public static final String ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER = "CURRENT_DIRECTORY_PLACEHOLDER";
	
	public static final String ZOS_USS_CURRENTLY_DIRECTORY = ".";
	
	public static final String ZOS_VERSION_PACKAGE_FILE_NAME = "packageManifest.xml";
	
	public static final String ZOS_VERSION_PACKAGE_FILE_PREFIX = "packageManifest";
	
	/**
	 * Base name of the package zip: a version stores "package.zip", and the merged zip holds
	 * entries named "package_<versionId>.zip".
	 */
	public static final String ZOS_VERSION_PACKAGE_ZIP_FILE_PREFIX = "package";
	
	public static final String ZOS_VERSION_PACKAGE_FILE_ENCODING = "UTF-8";
	
	public static final String ZOS_VERSION_PACKAGE_FILE_CS_ENCODING = "IBM-1047"; 
	
	/**
	 * Version property that packZipsFromVersions reads; the value "TRUE" (any case) makes it copy
	 * the nested zips instead of the version's whole zip.
	 */
	public static final String ZOS_VERSION_MERGED = "ucd.version.ismerged";
	
	public static final String ZOS_VERSION_MERGED_FROM_VERSIONS = "ucd.version.mergefromversions";
	
	public static final String ZOS_VERSION_MERGED_DEFAULT_VALUE = "FALSE";

	/**
	 * This key and the next are custom properties that buildupMergedVersionMetaOnlyArtifactTree
	 * writes and calculateVersionMetas reads to find an artifact's source version.
	 */
	public static final String ARTIFACT_FROM_VERSION_ID = "SYS.from.versionid";
	
	public static final String ARTIFACT_MERGE_FROM_VERSION_NAME = "SYS.from.versionname";
	
	public static final String ZOS_REPOSITORY_TYPE_PROP = "ucd.repository.type";
	
	public static final String ZOS_REPOSITORY_TYPE_DEFAULT_VALUE = "HFS";
	
	public static final String ZOS_REPOSITORY_TYPE_CODESTEATION_VALUE = "CODESTATION";
	
	public static final String ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER = "\n"; 

	/**
	 * Creates a ByteArrayInputStream holding the given string encoded as UTF-8.
	 * 
	 * @param pkgManifestString - the package manifest content
	 */	
	
	public static ByteArrayInputStream createByteArrayInputStreamForZOSFileEncoding (String pkgManifestString) throws UnsupportedEncodingException 	
	{	
		// getBytes throws UnsupportedEncodingException only when the JVM does not know the charset
		// name.
		return new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_ENCODING));
	}
	
	
	/**
	 * Creating a FileMetadata Hard Coded to zOS Package Name
	 */	
	
	public static FileMetadata createFileMetadataForZOS ()
	{
		// The size is given as 0 and the name is fixed to packageManifest.xml.
		return new FileMetadata(FileMetadata.Type.FILE, ZOS_VERSION_PACKAGE_FILE_NAME, 0L);
	}
	
	/**
	 * Creates a ByteArrayInputStream holding the given string encoded as IBM-1047,
	 * the encoding of the packageManifest.xml file on zOS.
	 * 
	 * @param pkgManifestString - the package manifest content
	 */	

	
	public static ByteArrayInputStream createByteArrayInputStreamForZOSwithCsEncoding(final String pkgManifestString) throws UnsupportedEncodingException
	{
		// Same as the UTF-8 variant but encodes with ZOS_VERSION_PACKAGE_FILE_CS_ENCODING.
		return new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_CS_ENCODING));
	}

	/**
	 * Creates a BufferedReader which reads the given stream as UTF-8.
	 * 
	 * @param input - the stream to read
	 */	


	public static BufferedReader createBufferedReaderForZOS(final InputStream input) throws UnsupportedEncodingException
	{
		// Uses a buffer of 8192 characters.
		return new BufferedReader(new InputStreamReader(input, ZOS_VERSION_PACKAGE_FILE_ENCODING), 8192);

	}

	/**
	 * Adds the package manifest stream to the codestation artifact set and commits it
	 */

	public static void buildCodestationArtifactSet(ArtifactSetBuilder builder, InputStream pkgManifestInputStream1047) throws IOException
	{
		FileMetadata packageManifestFileMeta = createFileMetadataForZOS();
		
		// The finally abort ends the builder whether addItem or commit threw or not.
		try
		{
			builder.addItem(packageManifestFileMeta, pkgManifestInputStream1047);
			builder.commit();
		}
		finally
		{
			builder.abort();
		}
	}
	
	/**
	 * Returns the versions in the environment's desired inventory that contribute an artifact not
	 * already seen in an earlier entry, newest first. The helper strategies push a version onto
	 * the stack the first time one of its artifacts is new, and the stack is then popped into the
	 * list.
	 */
	public static List<Version> getNoRedundantVersionsForComponent(Environment environment, Component component, boolean comparePropAndDeploytype) {
		int ignoreQualifiers = component.getIgnoreQualifiers();

		List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);

		ServiceRegistry reg = ServiceRegistry.getInstance();
		VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
		
		// Versions are pushed to a stack so that the returned list is in descending order
		Stack<Version> versionsToAddStack = new Stack<Version>();
		// The flag picks the test for "new": only the container and member name, or also the
		// deploy type and properties of a same-named artifact.
		if (!comparePropAndDeploytype) {
			considerArtifactsNameOnly(ignoreQualifiers, entries, vas, versionsToAddStack);
		}
		else {
			considerDeployTypeAndProperties(ignoreQualifiers, entries, vas, versionsToAddStack);
		}

		// Copy versions to the list which we will return
		List<Version> noRedundantVersionsList = new ArrayList<Version>(versionsToAddStack.size());
		// Popping reverses the push order: if V1 then V3 were pushed, the list is [V3, V1].
		while (!versionsToAddStack.empty()) {
			noRedundantVersionsList.add(versionsToAddStack.pop());
		}
		
		return noRedundantVersionsList;

	}
	
	/**
	 * Maps each surviving artifact to the last version in orderedVersions that provides it, since
	 * a later version overwrites an earlier one under the same identify path. USS directories and
	 * files are skipped. Container directories other than sequential datasets are tracked by raw
	 * path, and any container left with no member in the result is removed.
	 */
	public static Map<FileMetadata, Version> getMergedFileMetadataVersionMap(List<Version> orderedVersions, Component component) throws JSONException {
		
		Map<String, FileMetadata> path2FileMeta = new HashMap<String, FileMetadata>();
		Map<String, Version> path2Version = new HashMap<String, Version>();

		ServiceRegistry reg = ServiceRegistry.getInstance();
		VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
		int ignoreQualifiers = component.getIgnoreQualifiers();
		
		Map<String, FileMetadata> containerPathMap = new HashMap<String, FileMetadata>();
		
		for (Version version: orderedVersions) {
			List<FileMetadata> metas = vas.getMetadata(version);
				
			// Record the latest artifacts identified by path, except the USS directories and files
			for (FileMetadata fileMeta : metas) {
				// Only meta-only entries count, and USS types are excluded here, so
				// getIdentifyPath's USS branch is never reached from this method.
				if (fileMeta.isMetaOnly() 
						&& !StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, fileMeta.getZosContainerType()) 
						&& !StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, fileMeta.getZosContainerType())) {
					
					String path = getIdentifyPath(fileMeta, ignoreQualifiers);
					
					// Record the containers which are not sequential datasets, merging their custom properties
					if (fileMeta.getType() == FileMetadata.Type.DIRECTORY 
							&& !StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, fileMeta.getZosContainerType())) {
						
						// The newer container keeps its own property values and only gains keys
						// that the earlier one with the same raw path had.
						if (null != containerPathMap.get(fileMeta.getPath())) {
							mergeArtifactCustomProperties(containerPathMap.get(fileMeta.getPath()), fileMeta);
						}
						// Only the latest container per raw path is kept for the empty-container
						// check that follows.
						containerPathMap.put(fileMeta.getPath(), fileMeta);
					}
		
					// With ignoreQualifiers 1, "HLQ.LOAD_DELETE/MEM" becomes key "LOAD/MEM", so a
					// later delete replaces an earlier add of the same member.
					path2FileMeta.put(path, fileMeta);
					path2Version.put(path, version);
				}
			}
		}

		Map<FileMetadata, Version> meta2Version = new HashMap<FileMetadata, Version>();
		Set<FileMetadata> hasArtifactsContainerSet = new HashSet<FileMetadata>();
		
		// Each kept artifact goes into the result, and each non-directory artifact marks the
		// container found under the raw path before its last slash.
		for (String path : path2FileMeta.keySet()) {
			FileMetadata metaData = path2FileMeta.get(path);
			
			meta2Version.put(metaData,  path2Version.get(path));
			
			if (metaData.getType() != FileMetadata.Type.DIRECTORY) {
				String metaContainerPath = getZosContainerMetaPath(metaData.getPath());
				// Sequential datasets never enter containerPathMap, so they are never dropped as
				// empty containers.
				hasArtifactsContainerSet.add(containerPathMap.get(metaContainerPath));
			}
		}
		
		// Drop the containers which have no artifacts
		Set<FileMetadata> noArtifactContainers = new HashSet<FileMetadata>(containerPathMap.values());
		noArtifactContainers.removeAll(hasArtifactsContainerSet);
		
		// Removing from the keySet view removes those containers from meta2Version itself.
		meta2Version.keySet().removeAll(noArtifactContainers);
		
		return meta2Version;
	}
		
	/**
	 * Changes newMeta in place. Nothing happens when oldMeta has no custom properties; when
	 * newMeta has none, oldMeta's object is set as newMeta's custom properties.
	 */
	private static void mergeArtifactCustomProperties(FileMetadata oldMeta, FileMetadata newMeta) throws JSONException {
		JSONObject oldProperties = getCustomPropertiesJson(oldMeta);
		if (null != oldProperties) {
			JSONObject newProperties = getCustomPropertiesJson(newMeta);
			if (null == newProperties) {
				setCustomPropertyJson(newMeta, oldProperties);
			}
			else {
				// "entrySet()" is not supported for a org.codehaus.jettison.json.JSONObject
				
				for (Iterator<String> oldPropertiesIterator = oldProperties.keys(); oldPropertiesIterator.hasNext();) {
					String oldPropertyKey = oldPropertiesIterator.next();
					// Keys present in both keep newMeta's value.
					if (!newProperties.has(oldPropertyKey)) {
						newProperties.put(oldPropertyKey, oldProperties.get(oldPropertyKey));
					}
				}
			}
		}
	}
	
	/**
	 * Builds the key that decides whether two artifacts are the same across versions: leading
	 * qualifiers are stripped except for USS types, and the delete suffix is removed for members
	 * and sequential datasets but kept for other directories.
	 */
	private static String getIdentifyPath(FileMetadata fileMeta, int ignoreQualifiers) {
		String path = fileMeta.getPath();
		
		// Remove the ignored leading qualifiers, except for USS directory and file
		if (!StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, fileMeta.getZosContainerType()) &&
				!StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, fileMeta.getZosContainerType())) {

			path = removeDots(path, ignoreQualifiers);
		}
		
		// Remove the delete flag for members and sequential datasets
		if (!(fileMeta.getType() == FileMetadata.Type.DIRECTORY)
				|| StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, fileMeta.getZosContainerType())) {
			// The path is used as key, so a later deleted artifact replaces the earlier one
			path = removeZosArtifactActionSuffixFromMetaPath(path);
		}
		
		return path;

	} 
	/*
	 * Get versions deployed after a version for a component on resource
	 */

	public static List<Version> getVersionsDeployedAfterOneVersion(Component component, Resource resource,
			Version versionToCheck) {
		// get inventory service
		InventoryService inventory = InventoryService.getInstance();
		List<ResourceInventoryEntry> resourceInventoryList = inventory
				.getResourceEntriesForResourceAndComponent(resource.getId().toString(), component.getId().toString());

		// get versions deployed after the specified version
		List<Version> versionsDeployedAfterOneVersion = new LinkedList<Version>();
		boolean hitTheCheckVersion = false;

		for (ResourceInventoryEntry resourceInventoryEntry : resourceInventoryList) {
			// The flag is tested before it is set, so the matching entry itself is left out; a
			// later entry with the same version id is still added.
			if (hitTheCheckVersion) {
				Version version = FactoryLookup.getDeployConfigFactory()
						.getVersionForId(resourceInventoryEntry.getVersionUuid());

				versionsDeployedAfterOneVersion.add(version);
			}

			if (resourceInventoryEntry.getVersionUuid().equals(versionToCheck.getId())) {
				hitTheCheckVersion = true;
			}
		}

		// An empty list is not an error, but a version that never appears in the inventory goes to
		// Validation.throwBadRequest.
		if (!hitTheCheckVersion) {
			Validation.throwBadRequest(versionToCheck.getName() + " not deployed");
		}

		return versionsDeployedAfterOneVersion;
	}


	/**
	 * Pushes a version when one of its members is new to its stripped container path, or differs
	 * in effective deploy type or properties from every same-named member recorded so far.
	 * Sequential datasets are handled the same way with isContainersDifferent. The records persist
	 * across entries, so each version is compared with all earlier ones.
	 */
	private static void considerDeployTypeAndProperties(int ignoreQualifiers,
			List<DesiredInventoryEntry> entries, VersionArtifactService vas, Stack<Version> versionsToAddStack) {
		
		Map<String, Map<String, Set<FileMetadata>>> latestDeployedContainerMembers = new HashMap<String, Map<String, Set<FileMetadata>>>();
		Map<String, Set<FileMetadata>> latestDeployedSequentialDs = new HashMap<String, Set<FileMetadata>>();
		Map<FileMetadata, FileMetadata> latestDeployedMemberContainerPair = new HashMap<FileMetadata, FileMetadata>();

		DeployConfigFactory deployConfigFactory = FactoryLookup.getDeployConfigFactory();

		for (DesiredInventoryEntry entry : entries) {
			// Rebuilt for each entry, so a member's container is looked up only within its own
			// version.
			Map<String, FileMetadata> currentContainerMap = new HashMap<String, FileMetadata>();

			Version version = deployConfigFactory.getVersionForId(entry.getVersionUuid());
			
			List<FileMetadata> meta = vas.getMetadata(version);

			// Get the containers for current version
			for (FileMetadata m : meta) {
				if (m.isMetaOnly() && m.getType() == FileMetadata.Type.DIRECTORY) {
					// Keyed by the unstripped container name, which is why the lookup further down
					// uses getContainerName again and not the stripped containerPath.
					String containerPath = getContainerName(m);
					currentContainerMap.put(containerPath, m);
				}
			}

			for (FileMetadata m : meta) {
				if (m.isMetaOnly()) {
					String memberName = getContainerMemberName(m);
					String containerPath = getContainerName(m);

					// Unlike the name-only strategy, qualifiers are stripped here for every
					// container type.
					containerPath = removeDots(containerPath, ignoreQualifiers);

					if (m.getType() == FileMetadata.Type.FILE) {
						FileMetadata containerMeta = currentContainerMap.get(getContainerName(m));
						if (latestDeployedContainerMembers.containsKey(containerPath)) {
							// Find if the same member exists in the stored container members map

							Map<String, Set<FileMetadata>> containerMembers = latestDeployedContainerMembers.get(containerPath);

							Set<FileMetadata> sameNameMembers = containerMembers.get(memberName);
							if (null != sameNameMembers) {
								// Add the member only if no recorded member with the same name has
								// the same deploy type and properties
								boolean deployedLatest = false;
								// Any recorded variant counts: if M had type X in V1 and type Y in
								// V2, an M of type X with equal properties in V3 does not push V3.
								for (FileMetadata deployedMetadata : sameNameMembers) {
									FileMetadata deployedMetadataContainer = latestDeployedMemberContainerPair.get(deployedMetadata);
									if(!isMembersDifferent(m, containerMeta, deployedMetadata, deployedMetadataContainer)) {
										deployedLatest = true;
										break;
									}
								}

								if (!deployedLatest) {
									sameNameMembers.add(m);
									latestDeployedMemberContainerPair.put(m, containerMeta);
									addToVersionsStack(versionsToAddStack, version);
								}
								// The name already exists in this container, so the first-member
								// branch below must be skipped.
								continue;
							}
							
							// First member with this name in the container
							Set<FileMetadata> membersSet = new HashSet<FileMetadata>();
							membersSet.add(m);
							containerMembers.put(memberName, membersSet);
							latestDeployedMemberContainerPair.put(m, containerMeta);
							addToVersionsStack(versionsToAddStack, version);
						}
						else {
							// First member seen for this container path: a new member map is
							// created with one name.
							Set<FileMetadata> sameMembersSet = new HashSet<FileMetadata>();
							sameMembersSet.add(m);
							Map<String, Set<FileMetadata>> membersMap = new HashMap<String, Set<FileMetadata>>();
							membersMap.put(memberName, sameMembersSet);

							latestDeployedContainerMembers.put(containerPath, membersMap);
							latestDeployedMemberContainerPair.put(m, containerMeta);
							addToVersionsStack(versionsToAddStack, version);
						}
					}
					else if (m.getType() == FileMetadata.Type.DIRECTORY && ZOS_SEQUENTIAL_DATASET_TYPE.equalsIgnoreCase(m.getZosContainerType())) {
						// For directory type which is sequential data set, the directory path is same with dataset name

						if (latestDeployedSequentialDs.containsKey(containerPath)) {
							Set<FileMetadata> seqDsSet = latestDeployedSequentialDs.get(containerPath);

							boolean deployedLatest = false;
							for (FileMetadata deployedSeqFileMeta : seqDsSet) {
								if (!isContainersDifferent(m, deployedSeqFileMeta)) {
									deployedLatest = true;
									break;
								}
							}
							
							if (!deployedLatest) {
								seqDsSet.add(m);
								addToVersionsStack(versionsToAddStack, version);
							}
						}
						else {
							Set<FileMetadata> seqDsSet = new HashSet<FileMetadata>();
							seqDsSet.add(m);
							latestDeployedSequentialDs.put(containerPath, seqDsSet);
							addToVersionsStack(versionsToAddStack, version);
						}
					}
				}

			}
			
		}
	}

	/**
	 * Pushes a version the first time one of its members appears for a given container key and
	 * member name, or one of its sequential datasets appears for a given key. For entries V1
	 * {A.B/M1}, V2 {A.B/M1}, V3 {A.B/M2} it pushes V1 and V3. An add and a delete of the same
	 * member share a key, since getContainerName strips the delete suffix.
	 */
	private static void considerArtifactsNameOnly(int ignoreQualifiers, List<DesiredInventoryEntry> entries,
			VersionArtifactService vas, Stack<Version> versionsToAddStack) {
		HashMap<String, Set<String>> deployedContainerMembers = new HashMap<String, Set<String>>();
		HashMap<String, Set<String>> deployedUSSFiles = new HashMap<String, Set<String>>();
		Set<String> deployedSequentialDs = new HashSet<String>();

		DeployConfigFactory deployConfigFactory = FactoryLookup.getDeployConfigFactory();

		// Record the files deployed by a deployment
		for (DesiredInventoryEntry entry : entries) {

			Version version = deployConfigFactory.getVersionForId(entry.getVersionUuid());

			List<FileMetadata> meta = vas.getMetadata(version);
			for (FileMetadata m : meta) {
				if (m.isMetaOnly()) {
					String memberName = getContainerMemberName(m);
					String containerPath = getContainerName(m);

					// USS files and directories keep their full container path,
					// other containers drop the ignored leading qualifiers

					if (!StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType()) 
							&& !StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, m.getZosContainerType())) {
						containerPath = removeDots(containerPath, ignoreQualifiers);
					}
					
					if (m.getType() == FileMetadata.Type.FILE) {
						HashMap<String, Set<String>> deployedResourceMap;
						// USS files are kept in their own map, so a USS file and a member with the
						// same container key and name do not hide each other.
						if (StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType())) {
							deployedResourceMap = deployedUSSFiles;
						}
						else {
							deployedResourceMap = deployedContainerMembers;
						}

						Set<String> membersSet = deployedResourceMap.get(containerPath);
						if (null == membersSet) {
							membersSet = new HashSet<String>();
							membersSet.add(memberName);
							deployedResourceMap.put(containerPath, membersSet);
							
							addToVersionsStack(versionsToAddStack, version);
						}
						else {
							// Set.add returns false for a name already recorded, so only a new
							// member pushes the version.
							if (membersSet.add(memberName)) {
								addToVersionsStack(versionsToAddStack, version);
							}
						}
					}
					else if (m.getType() == FileMetadata.Type.DIRECTORY && ZOS_SEQUENTIAL_DATASET_TYPE.equalsIgnoreCase(m.getZosContainerType())) {
						// A dataset key seen before adds nothing.
						if (deployedSequentialDs.add(containerPath)) {
							addToVersionsStack(versionsToAddStack, version);
						}
					}
				}

			}
		}
	}

	/**
	 * Stack.contains scans linearly; a version keeps the position of its first push.
	 */
	private static void addToVersionsStack(Stack<Version> versionsToAddStk, Version version) {
		if (!versionsToAddStk.contains(version)) {
			versionsToAddStk.push(version);
		}
	}	

	/**
	 * Determine the zos artifact is deleted
	 */
	
	@SuppressWarnings("deprecation")
	public static boolean isZosDeletedArtifact(FileMetadata meta) {
		boolean ret = false;
		if (meta.getType() == FileMetadata.Type.DIRECTORY) {
			if (StringUtils.equalsIgnoreCase(ZOS_DEPLOY_DELETE_ACTION,
					meta.getZosDeployAction())) {
				ret = true;
			}
		} else {
			int deleteFlagLocation = meta.getPath().lastIndexOf(
					DELETE_CONTAINER_PATH_SUFFIX);
			if (deleteFlagLocation > 0) {
				int locationOfStartMember = meta.getPath().lastIndexOf("/");
				// The deleteFlag should only stand between the dataset and the member it means the deleted flag at most has only one slash
				if (locationOfStartMember == deleteFlagLocation
						+ DELETE_CONTAINER_PATH_SUFFIX.length()) {
					ret = true;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Identify the container path for a meta
	 */
	public static String getZosContainerMetaPath(String path) {
		String containerName = path;
		int slashIndex = path.lastIndexOf("/");
		if (slashIndex > -1) {
			containerName = path.substring(0, slashIndex);
		}
		return containerName;
	}
	/**
	 * Remove the delete action suffix from a meta path.
	 * The suffix is removed either at the end of the path, or where it stands
	 * directly between the container name and the member name.
	 */
		
	@SuppressWarnings("deprecation")
	public static String removeZosArtifactActionSuffixFromMetaPath(String fullPath) 
	{
		String resultPath = fullPath;
		
		if (fullPath.endsWith(DELETE_CONTAINER_PATH_SUFFIX)) {
			int locationOfSuffix = fullPath.lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
			resultPath = fullPath.substring(0, locationOfSuffix);
		}
		else {
			int locationOfSuffix = fullPath.lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
			if (locationOfSuffix > 0)  {
				// The deleteFlag should only stand between the dataset and the member it means the deleted flag at most has only one slash
				int locationOfStartMember = fullPath.lastIndexOf("/");
				if (locationOfStartMember == locationOfSuffix + DELETE_CONTAINER_PATH_SUFFIX.length()) {
					resultPath = fullPath.substring(0, locationOfSuffix) + fullPath.substring(locationOfStartMember);
				}
			}
		}
		
		return resultPath;
	}
	
	/**
	 * Convert the current directory placeholder at the start of a name to ".", e.g. CURRENT_DIRECTORY_PLACEHOLDER/data to ./data
	 */
	
	public static String convertCurrentDirectoryName(String displayName) {
		String ret = displayName;
		if (StringUtils.equals(displayName, ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER) || 
				StringUtils.startsWith(displayName, ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER + "/")) {
			ret = displayName.replace(ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER, ZOS_USS_CURRENTLY_DIRECTORY);
		}
		
		return ret;
	}
	
	/**
	 * Obtain the display artifact deploy action type for artifact.
	 * @param metadata - is file metadata
	 * @param containerMetadata - is parent container file metadata
	 * @return the display artifact deploy action for artifact. e.g:
	 * sequential,DELETE; PDS MEMBER,ADD; GENERIC ARTIFACT
	 */
	public static String getDisplayZosAtifactType(FileMetadata metadata, FileMetadata containerMetadata) {

    		// containerMetadata is read whenever metadata is non-null, even for a sequential
    		// dataset, so callers pass both.
    		String result = "";
    		
    		if (null != metadata) {
	
            // A directory that is not a sequential dataset leaves the result empty, and the empty
            // check below then adds no action either.
            if ((metadata.getType() == FileMetadata.Type.DIRECTORY) && ZOS_SEQUENTIAL_DATASET_TYPE.equalsIgnoreCase(metadata.getZosContainerType())) {
            	    result = result + metadata.getZosContainerType();
            }
            else if (metadata.getType() == FileMetadata.Type.FILE) {
            	    if ((ZOS_GENERIC_TYPE).equalsIgnoreCase(containerMetadata.getZosContainerType())) { 
            	    	    result = result + ZOS_GENERIC_MEMBER_TYPE;    
            	    }
	            else if((ZOS_USS_DIRECTORY_TYPE).equalsIgnoreCase(containerMetadata.getZosContainerType())) {
	            		result = result + ZOS_USS_FILE_TYPE;
	         }
            	    else {
            	    	    result = result + ZOS_PDS_MEMBER_TYPE;
            	    }
            }
            
            // Artifacts in a GENERIC container get no action, giving "GENERIC ARTIFACT"; others
            // get one, e.g. "PDS MEMBER,DELETE" or "sequential,ADD".
            if (!StringUtils.isEmpty(result) && !(ZOS_GENERIC_TYPE).equalsIgnoreCase(containerMetadata.getZosContainerType())) {
            	if (isZosDeletedArtifact(metadata)) {
            		result = result + "," + ZOS_DEPLOY_DELETE_ACTION;
            	}
            	else {
            		result = result + "," + ZOS_DEPLOY_ADD_ACTION;
            	}
            }
    		}
		return result;
	}
	
	/**
	 * Returns "" for anything that is not a meta-only directory, and the default "PDS" when such a
	 * directory has no type set.
	 */
	public static String getContainerType(FileMetadata metadata) {
		String containerType = "";
		if (metadata.isMetaOnly() && metadata.getType() == FileMetadata.Type.DIRECTORY) {
			if (metadata.getZosContainerType() != null) {
				containerType = metadata.getZosContainerType();
			}
			else {
				containerType = ZOS_DEFAULT_CONTAINER_TYPE;
			}
		}
		return containerType;
	}
	/**
	 * Get container name
	 */
	
	public static String getContainerName(FileMetadata meta) {
		String containerName = "";
		int containerBitIndex = 0;
		// The file container is string before last slash
		if (meta.getType() == FileMetadata.Type.FILE) {
			if (isZosDeletedArtifact(meta)) {
				containerBitIndex = meta.getPath().lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
			}
			else {
				containerBitIndex = meta.getPath().lastIndexOf("/");
			}
		}
		
		// The directory container is string before the deleted action suffix.
		else if (meta.getType() == FileMetadata.Type.DIRECTORY) {
			if (isZosDeletedArtifact(meta)) {
				containerBitIndex = meta.getPath().lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
			}
		}
		
		if (containerBitIndex > 0) {
			containerName = meta.getPath().substring(0, containerBitIndex);
		}
		else {
			containerName = meta.getPath();
		}
		
		containerName = convertCurrentDirectoryName(containerName);
		return containerName;
	}
	
	/**
	 * Get container member name
	 */
	
	public static String getContainerMemberName(FileMetadata meta) {
		String memberName = "";
		int memberStartIndex = meta.getPath().lastIndexOf("/");
		memberStartIndex++;
		int lengthIndex = meta.getPath().length();
		if (memberStartIndex > 0 && lengthIndex > memberStartIndex) {
			memberName = meta.getPath().substring(memberStartIndex, lengthIndex);
		}
		return memberName;
	}
	
	/**
	 * Obain the zos artifact name based on different types
	 */
	
	public static String getZosArtifactName(FileMetadata meta) {
		String artifactName = meta.getPath();
		if (meta.getType() == FileMetadata.Type.DIRECTORY) {
			artifactName = getContainerName(meta);
		}
		else if (meta.getType() == FileMetadata.Type.FILE) {
			if (StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, meta.getZosContainerType())) {
				artifactName = removeZosArtifactActionSuffixFromMetaPath(meta.getPath());
				artifactName = convertCurrentDirectoryName(artifactName);
			}
			else {
				String containerName = getContainerName(meta);
				String memberName = getContainerMemberName(meta);
				artifactName = containerName + '(' + memberName + ')';
			}
		}
		return artifactName;
	}
	
	public static String getZosArtifactAction(FileMetadata meta) {
		if (isZosDeletedArtifact(meta)) {
			return ZOS_DEPLOY_DELETE_ACTION;
		}
		else {
			return ZOS_DEPLOY_ADD_ACTION;
		}
	}
	
	/**
	 * A member's effective deploy type is its own when set, else its container's, and the types
	 * are compared ignoring case (two nulls are equal). Properties are the container's user
	 * attributes overlaid by the member's, and any difference in keys or values counts.
	 */
	public static boolean isMembersDifferent(FileMetadata metaV1, FileMetadata metaV1Container, FileMetadata metaV2, FileMetadata metaV2Container) {
		
		String metaV1DeployType = metaV1Container.getZosDeployType();
		if (null != metaV1.getZosDeployType()) {
			metaV1DeployType = metaV1.getZosDeployType();
		}
		
		String metaV2DeployType = metaV2Container.getZosDeployType();
		if (null != metaV2.getZosDeployType()) {
			metaV2DeployType = metaV2.getZosDeployType();
		}
		
		if (!StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType)) {
			return true;
		}
		
		Map<String, String> metaV1Properties = new HashMap<String, String>();
		
		// The container is read first so the member's attributes overwrite it on a shared key.
		extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
		extractPropertiesFromFileMetadata(metaV1, metaV1Properties);
		
		Map<String, String> metaV2Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
		extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
		
		// areEqual is true only when both maps have the same keys with equal values.
		return !Maps.difference(metaV1Properties, metaV2Properties).areEqual();
	}
	
	/**
	 * Same test as isMembersDifferent but on the two directories' own deploy types and attributes,
	 * with no inheritance.
	 */
	public static boolean isContainersDifferent(FileMetadata metaV1, FileMetadata metaV2) {
		
		String metaV1DeployType = metaV1.getZosDeployType();
		
		String metaV2DeployType = metaV2.getZosDeployType();
		
		if (!StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType)) {
			return true;
		}
		
		Map<String, String> metaV1Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(metaV1, metaV1Properties);
		
		Map<String, String> metaV2Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
		
		return !Maps.difference(metaV1Properties, metaV2Properties).areEqual();
	}
	
	/**
	 * Builds the same container-then-member property maps as isMembersDifferent and reports them
	 * as JSON rows.
	 */
	public static JSONArray getPDSMemberPropertyDifferencesJson(FileMetadata metaV1, FileMetadata metaV1Container, FileMetadata metaV2, FileMetadata metaV2Container, boolean includeSameItems) throws JSONException {

		JSONArray result = new JSONArray();

		Map<String, String> metaV1Properties = new HashMap<String, String>();

		extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
		extractPropertiesFromFileMetadata(metaV1, metaV1Properties);

		Map<String, String> metaV2Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
		extractPropertiesFromFileMetadata(metaV2, metaV2Properties);

		buildUpPropertiesDifferenceJson(result, metaV1Properties, metaV2Properties, includeSameItems);
		
		return result;
	}
	
	/**
	 * Uses the same effective deploy type rule as isMembersDifferent and returns a single row
	 * under zosDeployType.
	 */
	public static JSONObject getMemberDeployTypeDifferentJson(FileMetadata metaV1, FileMetadata metaV1Container, FileMetadata metaV2, FileMetadata metaV2Container)
			throws JSONException {
		
		String metaV1DeployType = metaV1Container.getZosDeployType();
		if (null != metaV1.getZosDeployType()) {
			metaV1DeployType = metaV1.getZosDeployType();
		}
		
		String metaV2DeployType = metaV2Container.getZosDeployType();
		if (null != metaV2.getZosDeployType()) {
			metaV2DeployType = metaV2.getZosDeployType();
		}
		
		return createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType,
				metaV2DeployType, !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
	}
	
	/**
	 * Appends rows in this order: keys with differing values, keys only in metaV1 (value2 ""),
	 * keys only in metaV2 (value1 ""), then, when requested, common keys with different set to
	 * false.
	 */
	private static void buildUpPropertiesDifferenceJson(JSONArray result, Map<String, String> metaV1Properties,
			Map<String, String> metaV2Properties, boolean includeSameItems) throws JSONException {
		
		MapDifference<String, String> diffHandler = Maps.difference(metaV1Properties, metaV2Properties);
		
		Map<String, MapDifference.ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
		
		for (String propKey : diffkeyValueMap.keySet()) {
			MapDifference.ValueDifference<String> valueDiff = diffkeyValueMap.get(propKey);
			JSONObject propertyJsonObject = createPropertyDifferentJson(propKey, valueDiff.leftValue(), valueDiff.rightValue(), true);
			result.put(propertyJsonObject);
		}

		for (Map.Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
			JSONObject propertyJsonObject = createPropertyDifferentJson(onlyLeftPair.getKey(), onlyLeftPair.getValue(), "", true);
			result.put(propertyJsonObject);
		}
		
		for (Map.Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
			JSONObject propertyJsonObject = createPropertyDifferentJson(onlyRightPair.getKey(),  "", onlyRightPair.getValue(), true);
			result.put(propertyJsonObject);
		}
		
		if (includeSameItems) {
			Map<String, String> samekeyValueMap = diffHandler.entriesInCommon();
			for (Map.Entry<String, String> propertyPair : samekeyValueMap.entrySet()) {
				JSONObject propertyJsonObject = createPropertyDifferentJson(propertyPair.getKey(), propertyPair.getValue(), propertyPair.getValue(), false);
				result.put(propertyJsonObject);
			}
		}
	}
	
	
	/**
	 * Compares the two containers' own user attributes, with no inheritance.
	 */
	public static JSONArray getContainerPropertyDifferencesJson(FileMetadata m1, FileMetadata m2, boolean includeSameItems) throws JSONException {

		JSONArray result = new JSONArray();

		Map<String, String> metaV1Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(m1, metaV1Properties);

		Map<String, String> metaV2Properties = new HashMap<String, String>();
		extractPropertiesFromFileMetadata(m2, metaV2Properties);

		buildUpPropertiesDifferenceJson(result, metaV1Properties, metaV2Properties, includeSameItems);
		
		return result;
	}
	
	public static JSONObject getContainerDeployTypeDifferenceJson(FileMetadata m1, FileMetadata m2) throws JSONException {

		String metaV1DeployType = m1.getZosDeployType();
		
		String metaV2DeployType = m2.getZosDeployType();
		
		return createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType,
				metaV2DeployType, !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
	}

	/**
	 * Null or empty values are written as "", so a missing value and an empty one look the same in
	 * the row.
	 */
	private static JSONObject createPropertyDifferentJson(String name, String v1, String v2, boolean different) throws JSONException {
		JSONObject propertyJsonObject = new JSONObject();
		propertyJsonObject.put("name", name);

	    propertyJsonObject.put("value1", StringUtils.defaultIfEmpty(v1, ""));
		propertyJsonObject.put("value2", StringUtils.defaultIfEmpty(v2, ""));
		propertyJsonObject.put("different", different);
		return propertyJsonObject;
	}
	
	/**
	 * Adds every top-level user attribute to the map, overwriting a key already there; an
	 * attribute whose getString throws is printed and skipped.
	 */
	private static void extractPropertiesFromFileMetadata(FileMetadata metadata, Map<String, String> properties) {
		JSONObject userattributes = metadata.getUserAttributes();
		if (null != userattributes) {
			Iterator<?> userAttrKey = userattributes.keys();
			while (userAttrKey.hasNext()) {
				String attributeName = (String) userAttrKey.next();
				String attributeValue = null;
				try {
					attributeValue = userattributes.getString(attributeName);
					properties.put(attributeName, attributeValue);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes up to dots leading qualifiers: ("HLQ.APP.LOAD", 2) gives "LOAD", and
	 * ("HLQ.APP.LOAD", 5) also gives "LOAD", because it stops once no dot is left. A dots value of
	 * 0 or less returns the input.
	 */
	private static String removeDots(String input, int dots) {
		// Strip the first "dots" dot-separated qualifiers
		int nextDot = input.indexOf('.');

		if (nextDot > -1 && dots > 0) {
			return removeDots(input.substring(nextDot + 1), dots - 1);
		} else {
			return input;
		}
	}
	
	/**
	 * Compares two lists of versions by raw artifact path, the delete suffix included, so an add
	 * and a delete of the same member are different keys. For each path the value compared is the
	 * comma-joined names of the versions holding it: if the left has A.B/M in V1 and V2 ("V1,V2")
	 * and the right only in V2 ("V2"), the path is reported as differing.
	 */
	public static JSONArray compareArtifactsBetweenVersions(List<Version> snapshotVersions, List<Version> otherSnapshotVersions, boolean includeArtifactWithSameVersions) throws JSONException {
		Map<String, String> snapshotArtifactsPath2VersionsMap = new HashMap<String, String>();
		Map<String, String> otherSnapshotArtifactsPath2VersionsMap = new HashMap<String, String>();
		Map<String, FileMetadata> snapshotFileMetaMap = new HashMap<String, FileMetadata>();
		Map<String, FileMetadata> otherSnapshotFileMetaMap = new HashMap<String, FileMetadata>();
		Map<String, FileMetadata> snapshotFileMetaContainerMap = new HashMap<String, FileMetadata>();
		Map<String, FileMetadata> otherSnapshotContainerFileMetaMap = new HashMap<String, FileMetadata>();
		
		analyzeArtifactsInVersions(snapshotVersions, snapshotArtifactsPath2VersionsMap, snapshotFileMetaMap, snapshotFileMetaContainerMap);
		analyzeArtifactsInVersions(otherSnapshotVersions, otherSnapshotArtifactsPath2VersionsMap, otherSnapshotFileMetaMap, otherSnapshotContainerFileMetaMap);
		
		JSONArray result = new JSONArray();
		MapDifference<String, String> diffHandler = Maps.difference(snapshotArtifactsPath2VersionsMap, otherSnapshotArtifactsPath2VersionsMap);
			
		Map<String, MapDifference.ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
		for(Map.Entry<String, MapDifference.ValueDifference<String>> diffPair : diffkeyValueMap.entrySet()) {
			// Differing and common rows take their metadata from the left side; only the
			// right-only rows below use the right side's maps.
			JSONObject diffJson = createSnapshotFileDifferentJson(diffPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap,  diffPair.getValue().leftValue(), diffPair.getValue().rightValue(), true);
			
			result.put(diffJson);
		}
		
		for (Map.Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
			JSONObject diffJson = createSnapshotFileDifferentJson(onlyLeftPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap, onlyLeftPair.getValue(), null, true);
			result.put(diffJson);
		}
		
		for (Map.Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
			JSONObject diffJson = createSnapshotFileDifferentJson(onlyRightPair.getKey(),  otherSnapshotFileMetaMap, otherSnapshotContainerFileMetaMap, null, onlyRightPair.getValue(), true);
			result.put(diffJson);
		}
		
		if (includeArtifactWithSameVersions) {
			for (Map.Entry<String, String> propertyPair : diffHandler.entriesInCommon().entrySet()) {
				JSONObject diffJson = createSnapshotFileDifferentJson(propertyPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap, propertyPair.getValue(), propertyPair.getValue(), false);
				result.put(diffJson);
			}
		}
		return result;
	}

	private static JSONObject createSnapshotFileDifferentJson(String metaPath, Map<String, FileMetadata> snapshotFileMetaMap,
			Map<String,FileMetadata> snapshotFileMetaContainerMap, String versions1, String versions2, boolean different) throws JSONException {
		
		// The container is looked up by the part of the path before its last slash.
		FileMetadata meta = snapshotFileMetaMap.get(metaPath);
		String containerPath = getZosContainerMetaPath(metaPath);
		FileMetadata containerMeta = snapshotFileMetaContainerMap.get(containerPath);
		
		return createSnapshotFileDifferentJson(getZosArtifactName(meta), getDisplayZosAtifactType(meta, containerMeta), versions1, versions2,
				different);
	}

	private static JSONObject createSnapshotFileDifferentJson(String artifactName, String artifactType,String versions1, String versions2,
			boolean different) throws JSONException {
		
		JSONObject diffJson = new JSONObject();
		diffJson.put("name", artifactName);
		diffJson.put("artifactType", artifactType);
		diffJson.put("versions1", StringUtils.defaultIfEmpty(versions1, ""));
		diffJson.put("versions2", StringUtils.defaultIfEmpty(versions2, ""));
		diffJson.put("different", different);
		
		return diffJson;
	}

	/**
	 * Every meta-only directory is recorded as a container by path, a later one replacing an
	 * earlier one. Sequential datasets and files are also recorded as artifacts, with version
	 * names appended in list order and the first metadata seen kept.
	 */
	private static void analyzeArtifactsInVersions(List<Version> snapshotVersions,
			Map<String, String> snapshotArtifactsPath2VersionsMap, Map<String, FileMetadata> snapshotFileMetaMap,
			Map<String, FileMetadata> snapshotFileMetaContainerMap) {
		ServiceRegistry reg = ServiceRegistry.getInstance();
		VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);

		for (Version version : snapshotVersions) {
			for (FileMetadata meta : vas.getMetadata(version)) {
				if (meta.isMetaOnly()) {
					if (meta.getType() == FileMetadata.Type.DIRECTORY) {
						snapshotFileMetaContainerMap.put(meta.getPath(), meta);
						if (ZOS_SEQUENTIAL_DATASET_TYPE.equalsIgnoreCase(meta.getZosContainerType())) {
							if (snapshotArtifactsPath2VersionsMap.containsKey(meta.getPath())) {
								String versions = snapshotArtifactsPath2VersionsMap.get(meta.getPath());
								versions = versions + "," + version.getName();
								snapshotArtifactsPath2VersionsMap.put(meta.getPath(), versions);
							} else {
								snapshotArtifactsPath2VersionsMap.put(meta.getPath(), version.getName());
								snapshotFileMetaMap.put(meta.getPath(), meta);
							}
						}
					}
					else if (meta.getType() == FileMetadata.Type.FILE) {
						if (snapshotArtifactsPath2VersionsMap.containsKey(meta.getPath())) {
							String versions = snapshotArtifactsPath2VersionsMap.get(meta.getPath());
							versions = versions + "," + version.getName();
							snapshotArtifactsPath2VersionsMap.put(meta.getPath(), versions);
						} else {
							snapshotArtifactsPath2VersionsMap.put(meta.getPath(), version.getName());
							snapshotFileMetaMap.put(meta.getPath(), meta);
						}
					}
				}
			}
		}
	}
		
	
	/**
	 * Get Snapshot artficats for a component base on a specific path
	 */
	public static JSONArray getArtifactsBaseOnPath4ComponentInSnapshot(Component component, List<Version> versions,
			String path) throws JSONException {

		// Validation.throwBadRequest is called for a component that is not of type ZOS.
		if (component.getComponentType() != Component.ComponentType.ZOS) {
			Validation.throwBadRequest("Zos component type required");
		}

		// "/A.B//" becomes "A.B/", and "" or "/" becomes "", which selects the top level.
		path = filterExcessSlash(path);

		// A TreeMap, so the returned items are sorted by path.
		Map<String, ZOSArtifactVersionsItem> metaPathToArtifactVersionsItemMap = new TreeMap<String, ZOSArtifactVersionsItem>();
		Map<String, Set<String>> containerMemberCountsMap = new HashMap<String, Set<String>>();

		boolean shouldIncludeMeta = false;

		// Use a map to record the version and the file meta relationship for each path.
		for (Version version : versions) {
			List<FileMetadata> versionFileMetas = getMetadataForZosVersion(version);
			for (FileMetadata fileMetadata : versionFileMetas) {
				// "A.B_DELETE/M" splits into ["A.B/", "M"]; a container "A.B" with no slash gives
				// ["", "A.B"], so containers match the empty top-level path.
				String[] parts = splitZosFileMetaPath(fileMetadata);

				if (fileMetadata.getType() == FileMetadata.Type.FILE) {
					// Counts distinct member names under each container prefix across all
					// versions, including containers outside the requested path.
					Set<String> containerMembers = containerMemberCountsMap.get(parts[0]);
					if (null == containerMembers) {
						containerMembers = new HashSet<String>();
						containerMembers.add(parts[1]);
						containerMemberCountsMap.put(parts[0], containerMembers);
					} else {
						containerMembers.add(parts[1]);
					}

				}

				// Only add those artifacts which are directly under the path to the result map
				shouldIncludeMeta = StringUtils.equals(parts[0], path);
				
				// USS directories are listed only at the top level, whatever their prefix.
				if (fileMetadata.getType() == FileMetadata.Type.DIRECTORY
						&& StringUtils.equalsIgnoreCase(fileMetadata.getZosContainerType(), ZOS_USS_DIRECTORY_TYPE)) {
					if (StringUtils.isEmpty(path)) {
						shouldIncludeMeta = true;
					}
					else {
						shouldIncludeMeta = false;
					}
				}

				if (shouldIncludeMeta) {

					// The delete suffix is removed so an add and a delete of the same artifact
					// share one item; the first metadata seen decides its type and name.
					String metaPath = removeZosArtifactActionSuffixFromMetaPath(fileMetadata.getPath());

					ZOSArtifactVersionsItem artifactVersionsItem = metaPathToArtifactVersionsItemMap.get(metaPath);
					if (null == artifactVersionsItem) {
						artifactVersionsItem = new ZOSArtifactVersionsItem();

						artifactVersionsItem.setMeta(fileMetadata);
						artifactVersionsItem.setPath(metaPath);

						// Record the artifact type and the artifact name for display
						if (fileMetadata.getType() == FileMetadata.Type.DIRECTORY) {
							artifactVersionsItem.setArtifactName(getContainerName(fileMetadata));
							artifactVersionsItem.setDir(true);

						} else if (fileMetadata.getType() == FileMetadata.Type.FILE) {
							artifactVersionsItem.setArtifactName(parts[1]);
							artifactVersionsItem.setDir(false);
						}

						metaPathToArtifactVersionsItemMap.put(metaPath, artifactVersionsItem);
					}
					// Each version that touches the path adds an entry with its action, in version
					// list order.
					artifactVersionsItem.addVersionItem(new ZosVersionItem (version, getZosArtifactAction(fileMetadata)));
				}
			}
		}

		List<JSONObject> files = new ArrayList<JSONObject>();
		for (Map.Entry<String, ZOSArtifactVersionsItem> entry : metaPathToArtifactVersionsItemMap.entrySet()) {
			// Appending "/" puts the key in the same form as the prefixes in the count map, e.g.
			// "A.B" matches "A.B/".
			String containerPath = entry.getKey() + "/";
			ZOSArtifactVersionsItem zosArtifactVersionsItem = entry.getValue();
			Integer membersCount = Integer.valueOf(0);

			if (zosArtifactVersionsItem.isDir()) {
				Set<String> membersSet = containerMemberCountsMap.get(containerPath);
				if (null != membersSet) {
					membersCount = Integer.valueOf(membersSet.size());
				}
			}
			files.add(createSnapshotComponentArtifactJson(component, entry.getKey(), membersCount, entry.getValue()));
		}

		return new JSONArray(files);
	}

	/**
	 * Strips every leading and trailing slash, then adds one trailing slash if anything is left.
	 */
	private static String filterExcessSlash(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		// Append a trailing slash to a non-empty path
		if(path.length() != 0) {
			path = path + "/";
		}

		return path;
	}

	/**
	 * Sequential datasets are folders without children and list their versions; other containers
	 * have children and a member count; files list their versions. The $ref is the item path plus
	 * "/".
	 */
	private static JSONObject createSnapshotComponentArtifactJson(Component component, String path, Integer membersCount,
			ZOSArtifactVersionsItem zosArtifactVersionsItem) throws JSONException {
		JSONObject file = new JSONObject();
		
		if (zosArtifactVersionsItem.isDir()) {
			String containerType = getContainerType(zosArtifactVersionsItem.getMeta());
			file.put("zosContainerType",containerType);

			file.put("type", "folder");
			if (StringUtils.equalsIgnoreCase(containerType, ZOS_SEQUENTIAL_DATASET_TYPE)) {
				file.put("children", false);
				String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem.getVersionItems());	
				file.put("versionsWithTheArtifact", versionsStr);
			}
			else {
				file.put("children", true);
				file.put("membersCount",membersCount);
			}
		} else {
			file.put("type", "file");
			file.put("children", false);
			String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem.getVersionItems());
			file.put("versionsWithTheArtifact", versionsStr);
		}
		
		file.put("name", zosArtifactVersionsItem.getArtifactName());
		file.put("isZosArtifact", true);
		file.put("$ref", zosArtifactVersionsItem.getPath() + "/");
		file.put("zosComponentId", component.getId().toString());
		
		return file;
		
	}
	
	/**
	 * Returns the versions in the order of the resource's inventory entries for the component,
	 * including repeats.
	 */
	public static List<Version> getVersionsDeployed2Resource(Component component, Resource resource) {
		InventoryService inventory = InventoryService.getInstance();
		List<ResourceInventoryEntry> resourceInventoryList = inventory
				.getResourceEntriesForResourceAndComponent(resource.getId().toString(), component.getId().toString());

		List<Version> versionsDeployed2Resource = new LinkedList<Version>();
		
		for (ResourceInventoryEntry resourceInventoryEntry : resourceInventoryList) {
			versionsDeployed2Resource.add(FactoryLookup.getVersionFactory().getVersionForId(resourceInventoryEntry.getVersionUuid()));
		}
		
		return versionsDeployed2Resource;
	}
	
	/**
	 * Finds, per raw path, the last version in orderedVersions that provides it, then keeps only
	 * paths that version also contains (any of its metadata, meta-only or not). With V1 {p, q}, V2
	 * {p} and a version holding p, the result maps V2's p metadata to V2. Either input being null
	 * gives an empty map.
	 */
	public static Map<FileMetadata, Version> getIntersectionArtifacts(Version version,
			List<Version> orderedVersions) {

		Map<FileMetadata, Version> intersectionedMetadataVersionMap = new HashMap<FileMetadata, Version>();

		// Cannot calculate intersection if one of them is null
		if (null == version || null == orderedVersions) {
			return intersectionedMetadataVersionMap;
		}

		ServiceRegistry reg = ServiceRegistry.getInstance();
		VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
		Map<String, FileMetadata> path2FileMeta = new HashMap<String, FileMetadata>();
		
		for (Version currentVersion : orderedVersions) {
			List<FileMetadata> currentFileMetas = vas.getMetadata(currentVersion);
			for (FileMetadata fm : currentFileMetas) {
				if (fm.isMetaOnly()) {
					// Remove the old one
					intersectionedMetadataVersionMap.remove(path2FileMeta.get(fm.getPath()));
					// Replace the old one with the new one ,so when intersection against the version
					// we can get the path, version relationship
					path2FileMeta.put(fm.getPath(), fm);
					
					intersectionedMetadataVersionMap.put(fm, currentVersion);
				}
			}
		}

		List<FileMetadata> versionFileMetadatas = vas.getMetadata(version);
		
		Set<String> versionPathSet = new HashSet<String>();
		for (FileMetadata fm : versionFileMetadatas) {
			versionPathSet.add(fm.getPath());
		}
		
		// retainAll on the keySet views changes both maps: first the paths, then the metadata that
		// is no longer referenced.
		path2FileMeta.keySet().retainAll(versionPathSet);
		intersectionedMetadataVersionMap.keySet().retainAll(path2FileMeta.values());

		return intersectionedMetadataVersionMap;
	}
	
	/**
	 * Joins version names with commas, marking deleting versions, e.g. "V1,V2[DELETE]".
	 */
	private static String formatSnapshotComponentArtifactVersions (List<ZosVersionItem> zosVersionItems) {
		List<String> versions = new LinkedList<String>();
		for (ZosVersionItem versionItem : zosVersionItems) {
			if (StringUtils.equalsIgnoreCase(ZOS_DEPLOY_DELETE_ACTION, versionItem.getAction())) {
				versions.add(new StringBuilder().append(versionItem.getVersion().getName())
						.append("[").append(ZOS_DEPLOY_DELETE_ACTION).append("]").toString());
			}
			else {
				versions.add(versionItem.getVersion().getName());
			}	
		}

		return StringUtils.join(versions, ",");
	}
	
	/**
	 * The first element keeps its trailing slash so it can be compared directly with the
	 * normalised browse path.
	 */
	private static String[] splitZosFileMetaPath(FileMetadata m) {
		String p = removeZosArtifactActionSuffixFromMetaPath(m.getPath());
		final int i = p.lastIndexOf('/');
		if (i == -1)
			return new String[] { "", p };

		return new String[] { p.substring(0, i + 1), p.substring(i + 1) };
	}
	
	// Get zos meta only type
	// TODO: Use a predicate to filter
	private static List<FileMetadata> getMetadataForZosVersion(Version version) {
		ServiceRegistry reg = ServiceRegistry.getInstance();
		VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
		List<FileMetadata> metas = vas.getMetadata(version);

		List<FileMetadata> zosFileMetas = new ArrayList<FileMetadata>();
		for (FileMetadata fileMetadata : metas) {
			if (fileMetadata.isMetaOnly()) {
				zosFileMetas.add(fileMetadata);
			}
		}
		return zosFileMetas;
	}
	
	/**
	 * Returns the nested custom property object, or null when there are no user attributes or no
	 * such key.
	 */
	private static JSONObject getCustomPropertiesJson(FileMetadata fileMeta) throws JSONException {
		// get the custom property value
		JSONObject ret = null;
		if (null != fileMeta.getUserAttributes()) {
			if (fileMeta.getUserAttributes().has("zOSCustomerPropertiesKey")) {
				ret = fileMeta.getUserAttributes().getJSONObject("zOSCustomerPropertiesKey");
			}
		}
		return ret;
	}
	
	/*
	 * Read the custom attributes set to a file metadata
	 * 
	 * @param fileMeta
	 *            Which need to get custom property
	 * 
	 * @param key
	 *            The key which defines the custom property
	 * 
	 */
	
	public static String getCustomProperty(FileMetadata fileMeta, String key) throws JSONException
	{
		// Returns null when the user attributes, the custom property object or the key is absent.
		if (null != fileMeta.getUserAttributes())
		{
			if (fileMeta.getUserAttributes().has("zOSCustomerPropertiesKey"))
			{
				if (fileMeta.getUserAttributes()
                    .getJSONObject("zOSCustomerPropertiesKey")
					.has(key)) {
					return fileMeta.getUserAttributes()
							.getJSONObject(
									"zOSCustomerPropertiesKey")
							.getString(key);
				}
			}
		}

		return null;
	}
	
	/*
	 * Update the custom attributes for a file metadata
	 * 
	 * @param fileMeta
	 *             Which need to set custom property
	 * 
	 * @param key
	 *           The key which defines the custom property
	 * 
	 * @param value
	 *           The value for the key which defines the custom property
	 * 
	 */
	
	public static void setCustomProperty(FileMetadata fileMeta, String key, String value) throws JSONException {
		JSONObject userAttributes = fileMeta.getUserAttributes();
		if (null == userAttributes) {
			userAttributes = new JSONObject();
			userAttributes.put("zOSFileUserAttributesVersion", "1");
			fileMeta.setUserAttributes(userAttributes);
		}

		JSONObject customerProperties = null;
		if (userAttributes.has("zOSCustomerPropertiesKey")) {
			customerProperties = userAttributes.getJSONObject("zOSCustomerPropertiesKey");
		} else {
			customerProperties = new JSONObject();
			userAttributes.put("zOSCustomerPropertiesKey", customerProperties);
		}

		customerProperties.put(key, value);
	}
	
	/**
	 * Replaces the whole custom property object, unlike setCustomProperty, which sets one key.
	 */
	private static void setCustomPropertyJson(FileMetadata fileMeta, JSONObject jsonObject) throws JSONException {
		JSONObject userAttributes = fileMeta.getUserAttributes();
		if (null == userAttributes) {
			userAttributes = new JSONObject();
			userAttributes.put("zOSFileUserAttributesVersion", "1");
			fileMeta.setUserAttributes(userAttributes);
		}

		userAttributes.put("zOSCustomerPropertiesKey", jsonObject);
	}
	
	/**
	 * Set version property, if the property does not exist, we create the property in the version prop definition as the system user.
	 */
	
	public static void setVersionProperty(Version mergedVersion, String propertyName, String propertyValue, String defaultValue) {
		PropSheet mergedVersionProps = mergedVersion.getComponentPropSheet();

		if (mergedVersionProps.getPropSheetDef().getPropDef(propertyName) == null) {

			SecurityUser currentUser = UserLookup.getUser();
			UserLookup.setUser(UserLookup.getSystemUser());

			try {
				PropSheetDef componentVersionPropSheetDef = mergedVersion.getComponent().getVersionPropSheetDef();
				
				PropDef newPropDef = new PropDef(componentVersionPropSheetDef, propertyName);
				newPropDef.setLabel(propertyName);
				newPropDef.setDefaultValue(defaultValue);
				newPropDef.setDescription("Do not modify or delete");
				componentVersionPropSheetDef.addPropDef(newPropDef);
			} finally {
				UserLookup.setUser(currentUser);
			}
		}
		
		mergedVersionProps.setPropValue(propertyName, propertyValue);
	}

	/*
	 * Build up meta only artifact tree for the merged version
	 */
	
	public static void buildupMergedVersionMetaOnlyArtifactTree(Version version,
			Map<FileMetadata, Version> meta2Version, Set<String> includeVersionNameSet) throws Exception {

		// Use the codestation to handle it.
		CodestationService cs = CodestationServiceLookup.get();
		ArtifactSetBuilder metaOnlyBuilder = cs.createMetadataOnlyBuilder(version.getId());

		try {
			// Each artifact's metadata is changed in place before it is added, so the stored
			// metadata carries its source version.
			for (Map.Entry<FileMetadata, Version> entry : meta2Version.entrySet()) {
				// Keep the id and name of the version the artifact comes from as custom properties,
				// unless the artifact already has them
				
				String versionId = getCustomProperty(entry.getKey(), ARTIFACT_FROM_VERSION_ID); 
				String versionName = getCustomProperty(entry.getKey(), ARTIFACT_MERGE_FROM_VERSION_NAME);
				
				// Only unstamped artifacts are stamped, so one copied from an already merged
				// version keeps the stamp of the version it first came from.
				if (null == versionId) {
					versionId = entry.getValue().getId().toString();
					versionName = entry.getValue().getName();

					setCustomProperty(entry.getKey(), ARTIFACT_FROM_VERSION_ID, versionId);
					setCustomProperty(entry.getKey(), ARTIFACT_MERGE_FROM_VERSION_NAME, versionName);
				}
				
				// Fills the caller's set with the name of every source version.
				includeVersionNameSet.add(versionName);
				// Metadata only, no content
				metaOnlyBuilder.addItem(entry.getKey(), null);
			}

			metaOnlyBuilder.commit();
		} finally {
			metaOnlyBuilder.abort();
		}
	}
	
	/**
	 * 1. packedup package.zip; 
	 * 2. add packageManifest.XML to the zip; 
	 * 3. add these zips to CS and write CS content to the merged version.
	 */
	public static void packUpMergedPackageZip(Version mergedVersion, Map<FileMetadata, Version> mergedVersionMetas2VersionMap, 
			Map<String, FileMetadata> containerPath2MetasMap, Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap , 
			Set<String> includeArtifactVersionIds, CodestationService cs) throws IOException, Exception, FileNotFoundException {
		// First pack up merged packages into a zip.
		File tmpZipFile = FactoryLookup.getFileFactory().createTempFile("zosTempPackage", "zip");

		ZipArchiveOutputStream zipOutputStream = null;
		try {
			zipOutputStream = FactoryLookup.getFileFactory().createZipArchiveOutputStream(tmpZipFile);

			packUpManifestXml(mergedVersionMetas2VersionMap, containerPath2MetasMap, versionId2Container2MetasMap, includeArtifactVersionIds, zipOutputStream);
			
			// The referenced versions are the distinct source versions in the merge map.
			Set<Version> referencedVersionsSet = new HashSet<Version>(mergedVersionMetas2VersionMap.values());
			
			// load the package zips of the referenced versions
			packZipsFromVersions(containerPath2MetasMap, versionId2Container2MetasMap, cs, zipOutputStream, referencedVersionsSet);
			
		} finally {
			if (null != zipOutputStream) {
				// The zip is finished and closed before the file is read below, so the upload gets
				// a complete archive.
				zipOutputStream.flush();
				zipOutputStream.finish();
				zipOutputStream.close();
			}
		}

		FileInputStream tmpZipfileInputStream = new FileInputStream(tmpZipFile);

		FileMetadata csZipFile = new FileMetadata(FileMetadata.Type.FILE, ZOS_VERSION_PACKAGE_ZIP_FILE_PREFIX + ".zip", 0L);

		ArtifactSetBuilder builder = cs.createBuilder(mergedVersion.getId());
		try {
			builder.addItem(csZipFile, tmpZipfileInputStream);
			builder.commit();
		} finally {
			tmpZipfileInputStream.close();
			tmpZipFile.delete();
			builder.abort();
		}
	}
	
	/**
	 * build up manifest XML for merge version
	 */
	
	public static void packUpMergedManifestXml(Version mergedVersion, Map<String, FileMetadata> containerPath2MetasMap, 
			Map<String, Set<FileMetadata>> mergedVersionPath2MetasMap, CodestationService cs) throws Exception
			
			{
		File tmpPackageManifestFile = FactoryLookup.getFileFactory().createTempFile("packageManifest", "xml");

		FileOutputStream fout = new FileOutputStream(tmpPackageManifestFile);
	
		try {
			ZOSPackageManifestBuilder.buildPackageManifestXml(mergedVersionPath2MetasMap, containerPath2MetasMap, fout);
		} finally {
			fout.close();
		}

		ArtifactSetBuilder builder = cs.createBuilder(mergedVersion.getId());

		FileMetadata packageManifestFileMeta = new FileMetadata(FileMetadata.Type.FILE,
				ZOSComponentVersionsUtils.ZOS_VERSION_PACKAGE_FILE_NAME, 0L);

		FileInputStream tmpPackageManifestfileInputStream = new FileInputStream(tmpPackageManifestFile);

		try {
			builder.addItem(packageManifestFileMeta, tmpPackageManifestfileInputStream);
			builder.commit();
		} finally {
			tmpPackageManifestfileInputStream.close();
			tmpPackageManifestFile.delete();
			builder.abort();
		}
	}
	
	/**
	 * build up manifest XML for the zip file
	 */
	public static void packUpManifestXml(Map<FileMetadata, Version> mergedVersionMetas2VersionMap, Map<String, FileMetadata> containerPath2MetasMap, 
			Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap, Set<String> includeArtifactVersionIds,
			ZipArchiveOutputStream zipOutputStream) throws Exception {
		
		for (String versionId : includeArtifactVersionIds) {
			Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap = versionId2Container2MetasMap.get(versionId);

			File tmpPackageManifestFile = null;
			FileOutputStream fout = null;
			try {
				tmpPackageManifestFile = FactoryLookup.getFileFactory()
						.createTempFile(ZOSComponentVersionsUtils.ZOS_VERSION_PACKAGE_FILE_PREFIX + versionId, "xml");
				fout = new FileOutputStream(tmpPackageManifestFile);
				ZOSPackageManifestBuilder.buildPackageManifestXml(versionContainerPath2ArtifactMap, containerPath2MetasMap, fout);
			} finally {
				fout.close();
			}
			
			zipOutputStream.putArchiveEntry(new ZipArchiveEntry("packageManifest_" + versionId + ".xml"));
			
			FileInputStream tmpPackageManifestfileInputStream = new FileInputStream(tmpPackageManifestFile);
			try {
				IO.copy(tmpPackageManifestfileInputStream, zipOutputStream);
				zipOutputStream.closeArchiveEntry();
			}
			finally {
				if (null != tmpPackageManifestfileInputStream)
					tmpPackageManifestfileInputStream.close();
				if (null != tmpPackageManifestFile)
					tmpPackageManifestFile.delete();
			}
		}
	}
	
	/**
	 * pack zips from each version if the version has reference
	 */
	public static void packZipsFromVersions(Map<String, FileMetadata> containerPath2MetasMap, Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap,
			CodestationService cs, ZipArchiveOutputStream zipOutputStream, Set<Version> referencedVersionsSet) throws Exception {
	
		for (Version version : referencedVersionsSet) {
			Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap = versionId2Container2MetasMap
					.get(version.getId().toString());

			if ("TRUE".equalsIgnoreCase(version
					.getComponentPropSheet().getPropValue(ZOSComponentVersionsUtils.ZOS_VERSION_MERGED))) {
				
				// A merged version holds the zips of its source versions, copy the referenced ones
				ZipArchiveInputStream mergedPackageZipStream = new ZipArchiveInputStream(
						cs.openFile(version.getId(), ZOSComponentVersionsUtils.ZOS_VERSION_PACKAGE_ZIP_FILE_PREFIX + ".zip"));
				try {
					ZipArchiveEntry zipentry = mergedPackageZipStream.getNextZipEntry();

					while (null != zipentry) {
						String entryName = zipentry.getName();
						if (entryName.endsWith(".zip")) {
							// Takes the text between the first "_" and the first ".", so
							// "package_abc.zip" gives "abc".
							String versionId = entryName.substring((entryName).indexOf("_") + 1,
									(entryName).indexOf("."));
							if (null != versionId2Container2MetasMap.get(versionId)) {
								// The source entry is reused, so the copy keeps its
								// "package_<id>.zip" name; the copy reads only to the end of the
								// current entry.
								zipOutputStream.putArchiveEntry(zipentry);
								IO.copy(mergedPackageZipStream, zipOutputStream);
								zipOutputStream.closeArchiveEntry();
							}
						}
						zipentry = mergedPackageZipStream.getNextZipEntry();
					}
				} finally {
					if (null != mergedPackageZipStream) {
						mergedPackageZipStream.close();
					}
				}
			} else {
				if (null != versionContainerPath2ArtifactMap
						&& containsPackageFile(versionContainerPath2ArtifactMap, containerPath2MetasMap)) {
					zipOutputStream
							.putArchiveEntry(new ZipArchiveEntry("package_" + version.getId() + ".zip"));

					CodestationInputStream zipFileInCodeStation = cs.openFile(version.getId(),
							ZOSComponentVersionsUtils.ZOS_VERSION_PACKAGE_ZIP_FILE_PREFIX + ".zip");
					try {
						IO.copy(zipFileInCodeStation, zipOutputStream);
						zipOutputStream.closeArchiveEntry();
					} finally {
						if (null != zipFileInCodeStation) {
							zipFileInCodeStation.close();
						}
					}
				}
			}
		}
	}
	/**
	 * True as soon as one of the version's container paths maps to a container that is neither
	 * marked for delete nor GENERIC; every key must have an entry in containerPath2Metas.
	 */
	public static boolean containsPackageFile(Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap, Map<String, FileMetadata> containerPath2Metas) {
		for (String containerPath : versionContainerPath2ArtifactMap.keySet()) {
			FileMetadata fm = containerPath2Metas.get(containerPath);

			if (!ZOS_DEPLOY_DELETE_ACTION.equalsIgnoreCase(fm.getZosDeployAction())
					&& !ZOS_GENERIC_TYPE.equalsIgnoreCase(fm.getZosContainerType())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Groups merged artifacts by their source version id, creating that version's map even for a
	 * directory. Directories are indexed in containerPath2Metas under path + "/", and sequential
	 * datasets are also their own artifact under that key. Files go under their container path +
	 * "/", e.g. "A.B/M" from version v lands in versionArtifactsMap[v]["A.B/"]. The same entries
	 * are added to allFileMetadatas.
	 */
	public static void calculateVersionMetas(Set<FileMetadata> fileMetadataSets, Map<String, Map<String, Set<FileMetadata>>> versionArtifactsMap
			, Map<String, FileMetadata> containerPath2Metas, Map<String, Set<FileMetadata>> allFileMetadatas) throws JSONException {
				
		for (FileMetadata meta : fileMetadataSets) {
			// Group the metas by the version they come from
			
			String fromVersionId = getCustomProperty(meta, ARTIFACT_FROM_VERSION_ID);
			
			Map<String, Set<FileMetadata>> versionPathMetaSets = versionArtifactsMap.get(fromVersionId);
			if (null == versionPathMetaSets) {
				versionPathMetaSets = new HashMap<String, Set<FileMetadata>>();
				versionArtifactsMap.put(fromVersionId, versionPathMetaSets);
			}
			
			if (meta.getType() == FileMetadata.Type.DIRECTORY) {
				String directoryPathIdentity = meta.getPath() + "/";
				containerPath2Metas.put(directoryPathIdentity, meta);
				//Only sequential dataset directory identity has members
				if (StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, meta.getZosContainerType())) {
					buildContainerPath2ArtifactMap(meta, directoryPathIdentity, versionPathMetaSets);
					
					buildContainerPath2ArtifactMap(meta, directoryPathIdentity, allFileMetadatas);
				}
			}
			else {
				// Index the file meta on its container path + "/"
				String containerPath = getZosContainerMetaPath(meta.getPath()) + "/";
				buildContainerPath2ArtifactMap(meta, containerPath, versionPathMetaSets);
				
				buildContainerPath2ArtifactMap(meta, containerPath, allFileMetadatas);
			}
		}

	}
	
	/**
	 * Gets or creates the set for the container path, then adds the metadata; a duplicate equal to
	 * one already in the set is ignored.
	 */
	public static void buildContainerPath2ArtifactMap(FileMetadata meta, String containerPath, Map<String, Set<FileMetadata>> versionPathMetaSets) {
		Set<FileMetadata> pathMetaSets = versionPathMetaSets.get(containerPath);
		if (null == pathMetaSets) {
			pathMetaSets = new HashSet<FileMetadata>();
			versionPathMetaSets.put(containerPath, pathMetaSets);
		}
		pathMetaSets.add(meta);
	}
}
