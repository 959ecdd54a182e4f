package com.zentevo.orb.space;

/**
 * Stand-in for the host framework's subscription handle, which the channel gives and takes back.
 */
public interface ISubscriber {
}
