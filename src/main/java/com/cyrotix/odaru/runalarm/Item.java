/*
 * Holds a single string value that is set through the constructor or setItem and read back with
 * getItem.
 */
package com.cyrotix.odaru.runalarm;

public class Item {

    private String row;

    public Item(){}

    public Item(String value){
        row = value;
    }

    public void setItem(String item) {
        row = item;
    }

    public String getItem() {
        return row;
    }

}
