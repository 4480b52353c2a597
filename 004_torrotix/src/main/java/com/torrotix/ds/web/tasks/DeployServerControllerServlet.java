/*
 * This servlet configures the web framework and then makes the versioned file repository available
 * to the rest of the application. First the login, logout and login-form routes are pointed at
 * methods of LoginTasks, and password recovery reuses the login form route. Then the file store,
 * repository factory and search service of the store named "repository" are published as servlet
 * context attributes, each keyed by its class name. If any step of the repository setup fails,
 * initialization ends with a ServletException.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.util.VFSHelper;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * The main servlet for this application.
 */
public class DeployServerControllerServlet extends ControllerServlet {
    private static final long serialVersionUID = 1L;
    private final static Logger log = Logger.getLogger(DeployServerControllerServlet.class);
    
    
    public DeployServerControllerServlet() {
    }
    
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        // The parent servlet is set up first, before any framework settings or context attributes
        // are changed.
        super.init(config);
        
        // Configure the web framework.
        WebConfig webConfig = WebConfig.getInstance();
        webConfig.setLoginTaskMethod(classMethodUrl(LoginTasks.class, "login"));
        webConfig.setLogoutTaskMethod(classMethodUrl(LoginTasks.class, "logout"));
        webConfig.setLoginFormTaskMethod(classMethodUrl(LoginTasks.class, "viewLogin"));
        // This line reads the login form route, so it must stay after the line that sets it.
        webConfig.setPasswordRecoveryTaskMethod(webConfig.getLoginFormTaskMethod());
        
        initVersionedFileStorageRestServices(config);
    }
    
    
    private void initVersionedFileStorageRestServices(ServletConfig config) throws ServletException {
        log.debug("Initializing CodeStation...");
        try {
            // store the repository objects from the VFSHelper as servlet context attributes
            VFSHelper helper = VFSHelper.getInstance();
            FileStore fileStore = helper.getFileStore("repository");
            RepositoryFactory repositoryFactory = helper.getRepositoryFactory("repository");
            SearchService searchService = helper.getSearchService("repository");
            
            ServletContext context = config.getServletContext();
            // The attributes are keyed by fully qualified class name, so code reading them uses
            // the same key, for example FileStore.class.getName().
            context.setAttribute(FileStore.class.getName(), fileStore);
            context.setAttribute(RepositoryFactory.class.getName(), repositoryFactory);
            context.setAttribute(SearchService.class.getName(), searchService);

            log.debug("Initialization complete.");
        } catch (Exception e) {
            // A ServletException thrown from init makes the container treat this servlet as failed
            // to start.
            throw new ServletException("Error during CodeStation initialization: " + e.getMessage(), e);
        }
    }
}
