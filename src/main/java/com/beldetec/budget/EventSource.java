/*
 * Enumerates six sources an event can come from, from the menu to the user.
 */
package com.beldetec.budget;

public enum EventSource { MENU, BACKUP, SYNC, INITIAL_SETUP, WIDGET, USER }
