package com.vk.push.common.clientid;

/**
 * Stand-in for the push library's client id (not served here); only named by the fragments.
 */
public class ClientId {
}
