package com.dalrovan.UI.VK.ListViewFriends;

/**
 * Friend row: VK id, full name and avatar URL.
 */
public class FriendsList {
    public String id;
    public String name;
    public String urlImage;

    public FriendsList(String id, String name, String urlImage){
        this.id = id;
        this.name = name;
        this.urlImage = urlImage;
    }
}
