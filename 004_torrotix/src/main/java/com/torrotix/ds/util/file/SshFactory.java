package com.torrotix.ds.util.file;

import com.torrotix.air.agent.install.ssh.SshAgentInstaller;

import java.io.File;

import net.schmizz.sshj.SSHClient;

/** 
 * Used as an abstraction and to increase testability. This can be replaced by a mock if needed.
 */

public interface SshFactory {
	
	/**
	 * Creates a new ssh client for use to connecting to the agent via ssh
	 * @return The newly created ssh client
	 */
	public SSHClient createSshClient();
	
	/**
	* Creates a new instance of the ssh agent installer to facilitate the installation of the agent
	* @param installFileLocation The agent installer file
	* @return The newly created SshAgentInstaller
	*/
	public SshAgentInstaller createSshAgentInstaller(File installFileLocation);		
	

}
