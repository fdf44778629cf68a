package com.vk.push.common;

/**
 * Stand-in for the push library's app description (not served here); only named by the fragments.
 */
public class AppInfo {
}
