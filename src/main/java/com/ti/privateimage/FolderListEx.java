package com.ti.privateimage;

/**
 * The folder list under a second component, which stays enabled when FolderList is disabled to
 * hide the launcher entry; the dialer PIN opens this one.
 */
public class FolderListEx extends FolderList {
}
