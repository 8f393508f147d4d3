/*
 * Holds one friend's id, name and image URL, plus a checked flag that starts false and is flipped
 * by the check-box list adapter.
 */
package com.dalrovan.UI.VK.ListViewWithCheckBoxFriends;

public class FriendsListCheckBox {
    public String name;
    public  String id;
    public  String urlImage;
    public Boolean checkBox;

    public FriendsListCheckBox(String id, String name, String urlImage){
        this.id = id;
        this.name = name;
        this.urlImage = urlImage;
        this.checkBox = false;
    }
}
