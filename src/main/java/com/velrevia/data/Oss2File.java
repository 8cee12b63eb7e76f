/*
 * Holds one downloadable file entry whose HI_Oss_DownLoad2File header is parsed from raw bytes; a
 * null array leaves head null.
 */
package com.velrevia.data;

import com.velrevia.base.HiLog;
import com.velrevia.content.VelreViaDefines;

import java.io.Serializable;

public class Oss2File implements Serializable {
    public VelreViaDefines.HI_Oss_DownLoad2File head = null;

    public Oss2File(byte[] data) {
        if (data == null)
            return;
        head = new VelreViaDefines.HI_Oss_DownLoad2File(data);
        HiLog.e("", 1, 0);
    }


}
