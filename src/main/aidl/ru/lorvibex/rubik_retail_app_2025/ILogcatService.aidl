package ru.lorvibex.rubik_retail_app_2025;

import android.os.ParcelFileDescriptor;

interface ILogcatService {
    int getTargetPid();
    ParcelFileDescriptor getLogcatTail(int maxLines);
    String getUploadContextJson();
}
