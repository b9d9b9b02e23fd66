package com.zalteria.sdk.android.internal.storage;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.transfer.model.TransferData;
import com.zalteria.sdk.android.internal.transfer.model.TransferRecord;

/**
 * Maps the row the cursor is currently on. The column positions must match the projection the
 * cursor was queried with.
 */
public class CursorMapper {
  public static TransferRecord toConversation(Cursor cursor, String view) {
    TransferRecord transferData = null;
    // A null cursor gives null instead of a record.
    if (cursor != null) {
      String id = cursor.getString(CursorColumns.COLUMN_CONV_OBJ_ID);
      String sender = cursor.getString(CursorColumns.COLUMN_CONV_ID);
      int type = cursor.getInt(CursorColumns.COLUMN_CONV_STATE);
      String mimetype = cursor.getString(CursorColumns.COLUMN_CONV_NAME);
      int status = cursor.getInt(CursorColumns.COLUMN_CONV_TYPE);



      String filepath = cursor.getString(CursorColumns.COLUMN_LAST_SENDER);
      long size = cursor.getLong(CursorColumns.COLUMN_TIMESTAMPS);
      int priority = cursor.getInt(CursorColumns.COLUMN_BADGE);
      String filename = cursor.getString(CursorColumns.COLUMN_LAST_MSG);
      long timeStamp = cursor.getLong(CursorColumns.COLUMN_LAST_PARSE_TS);


      transferData = new TransferRecord();
      transferData.setTitle(id);
      transferData.setPath(sender);
      transferData.setDescription(sender);
      transferData.setProgress(type);
      transferData.setUrl(mimetype);
      transferData.setStatus(status);

      transferData.setChecksum(filepath);
      transferData.setTotalBytes(size);
      transferData.setPriority(priority);
      transferData.setFileName(filename);
      transferData.setTimestamp(timeStamp);



    }

    return transferData;

  }

  /**
   * Returns null when the cursor is null or enabledTag is empty. Indices 1 to 6 must match the
   * query's column order.
   */
  public static TransferData toMessage(Cursor cursor, String enabledTag) {
    TransferData transferData = null;
    if (cursor != null && !TextUtils.isEmpty(enabledTag)) {
      String id = cursor.getString(1);
      String localPath = cursor.getString(3);
      String imagetype = cursor.getString(2);
      String sender = cursor.getString(4);

      String tag = cursor.getString(6);
      long size = 0;

      // A failed size read leaves size at 0 rather than dropping the row.
      try {
        size = cursor.getLong(5);
      } catch (Exception err) {
        err.printStackTrace();
      }

      transferData = new TransferData();
      transferData.sender = sender;
      transferData.mimeType = imagetype;
      // true only when the row's tag equals enabledTag. A null tag gives false.
      transferData.enabled = enabledTag.equals(tag);
      transferData.localPath = localPath;
      transferData.thumbnailPath = tag;
      transferData.size = size;
      transferData.remoteId = id;
    }

    return transferData;

  }
}
