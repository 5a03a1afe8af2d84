/*
 * Enumerates the menu actions: open, delete, save, backup, restore and sync connect.
 */
package com.beldetec.budget;

public enum MenuAction {

    OPEN, DELETE, SAVE, BACKUP, RESTORE, SYNC_CONNECT

}
