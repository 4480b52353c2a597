/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.exceptions.ForbiddenAccessException;
import com.ibm.ccl.iwd.internal.exceptions.InvalidHostException;
import com.ibm.ccl.iwd.internal.exceptions.NotFoundException;
import com.ibm.ccl.iwd.internal.exceptions.ServerErrorException;
import com.ibm.ccl.iwd.internal.exceptions.UnauthorizedAccessException;
import com.ibm.ccl.iwd.internal.exceptions.UnknownErrorException;
import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;

import java.io.IOException;
import java.util.List;

/**
 * A session with a cloud-pattern server. connect comes first; the other calls read from or act on
 * the server connected to.
 */
public interface IIWDService {

    void connect(String url, String username, String password)
            throws InvalidHostException, IOException, UnauthorizedAccessException;

    List<VirtualSystemPattern> getVirtualSystemPatterns() throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;

    List<CloudGroup> getCloudGroups() throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;

    CloudGroup getCloudGroup(long id) throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;

    List<EnvironmentProfile> getEnvironmentProfiles() throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;

    EnvironmentProfile getEnvironmentProfile(long id) throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;

    List<IpGroup> getIpGroups() throws IOException, ServerErrorException, UnknownErrorException,
            UnauthorizedAccessException, ForbiddenAccessException, NotFoundException;

    void deleteVirtualSystem(long id) throws IOException, ServerErrorException,
            UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException,
            NotFoundException;
}
