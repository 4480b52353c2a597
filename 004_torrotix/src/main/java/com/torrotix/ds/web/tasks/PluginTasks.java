/*
 * Accepts a multipart upload of an automation plugin and installs it. loadPlugin checks the Manage
 * Plugins permission for the caller and then switches the current user to the admin user. It then
 * finds the non-form part named file, writes it to a temporary .zip file, and hands that file to
 * AutomationPluginLoader.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class PluginTasks {

	public DynamicResponse loadPlugin(HttpServletRequest request, HttpServletResponse response) throws FileUploadException, IOException, Exception {
		// Authenticate manage plugin
		SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
		
		// The permission check above applies to the original caller; from here on, loading runs as
		// the admin user.
		SecurityUser admin = UserLookup.getAdminUser();
		UserLookup.setUser(admin);
		
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		//Find the Uploaded plugin
        List<FileItem> fileItems = upload.parseRequest(request);
        FileItem uploadFile = null;
        // If several file parts match the name file, ignoring case, the last one is used.
        for(FileItem fi : fileItems) {
        	String fieldName = fi.getFieldName();
        	if(!fi.isFormField() && fieldName.equalsIgnoreCase("file")) {
        		uploadFile = fi;
        	}
        }

		if(uploadFile == null) {
			throw new FileUploadException("No uploaded file field named 'file' found in request");
		}

		//Load the plugin
		File stagePluginFile = File.createTempFile("plugin-",".zip");
		uploadFile.write(stagePluginFile);
		AutomationPluginLoader loader = new AutomationPluginLoader(stagePluginFile);
		loader.loadPlugin();
		

		return null;
	}
	
	
}
