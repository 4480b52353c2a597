package com.torrotix.ds.util.file;

import com.torrotix.air.agent.install.ssh.SshAgentInstaller;

import java.io.File;

import net.schmizz.sshj.SSHClient;

/**
 * Uses the classes given by the SSH libraries
 */
public class SshFactoryImpl implements SshFactory {

	/**
	 * Implementation of creating a new SSH client 
	 * @see com.torrotix.ds.util.file.SshFactory#createSshClient()
	 */
	public SSHClient createSshClient() {		
		// Each call returns a new, unconnected client. The caller connects it and closes it.
		return new SSHClient();
	}

	/**
	 * Implementation of creating a new SSH agent installer
	 * @see com.torrotix.ds.util.file.SshFactory#createSshAgentInstaller(java.io.File)
	 */
	public SshAgentInstaller createSshAgentInstaller(File installFileLocation) {
		// Each call builds a new installer bound to the given install file.
		return new SshAgentInstaller(installFileLocation);
	}
}
