/*
 * Holds only a constant log tag string.
 */
package com.dalrovan.VkClient;

public class vkUsers {
    public static final String TAG = "VKApiUsers";
}
