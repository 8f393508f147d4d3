/*
 * Saves the user's first name, last name, photo and VK user id through App.setSettings under the
 * SET_ keys, overwriting earlier values; a null argument removes that key.
 */
package com.dalrovan.classes;

public class User {
	final public static String SET_FIRSTNAME = "first_name";
	public static final String SET_LASTNAME = "last_name";
	final static String SET_FOTO = "foto";
	final static String SET_VKUSERID = "vk_user_id";
	final String SET_ACCESSTOKEN = "accesstoken_vk";
	
	public static void saveToSettings(String first_name, String last_name, String foto, String vk_user_id){
		App.setSettings(SET_FIRSTNAME, first_name);
		App.setSettings(SET_LASTNAME, last_name);
		App.setSettings(SET_FOTO, foto);
		App.setSettings(SET_VKUSERID, vk_user_id);
	}
}
