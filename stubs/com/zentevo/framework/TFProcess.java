package com.zentevo.framework;

import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.Channel;

/**
 * Stand-in for the host framework's process: the one process of this JVM and its data-space
 * channel.
 */
public class TFProcess {

  private final Channel channel = new Channel();

  public static TFProcess getProcess() {
    return ServerProcess.getServerProcess();
  }

  public Channel getChannel() {
    return channel;
  }
}
