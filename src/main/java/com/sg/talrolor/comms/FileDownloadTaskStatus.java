/*
 * Outcome values that FileDownloadTask.call returns for one file.
 */
package com.sg.talrolor.comms;

public enum FileDownloadTaskStatus {
    DOWNLOADED,IDENTICAL,MD5_MISSING,ERROR
}
