package com.zentevo.framework.server;

import com.zentevo.framework.TFProcess;

/**
 * Stand-in for the host framework's server process: the same process that TFProcess.getProcess()
 * gives, so both share one channel.
 */
public class ServerProcess extends TFProcess {

  private static final ServerProcess process = new ServerProcess();

  public static ServerProcess getServerProcess() {
    return process;
  }
}
