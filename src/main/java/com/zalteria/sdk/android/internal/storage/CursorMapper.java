/*
 * Turns the current row of an Android Cursor into the transfer model objects: a conversation row
 * becomes a TransferRecord and a message row becomes a TransferData. Both methods are static and
 * read only the row the cursor already points at. Neither moves nor closes the cursor, so the
 * caller must position it first and close it afterwards. Conversation columns are found through
 * CursorColumns constants, while message columns are read by fixed positions.
 */
package com.zalteria.sdk.android.internal.storage;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.transfer.model.TransferData;
import com.zalteria.sdk.android.internal.transfer.model.TransferRecord;

public class CursorMapper {
  /**
   * Returns null for a null cursor; otherwise it copies ten columns into a new TransferRecord. The
   * value from the COLUMN_CONV_ID column is stored twice, as both the conversation id and the
   * participants, so the two always match on records built here.
   */
  public static TransferRecord toConversation(Cursor cursor, String view) {
    TransferRecord transferData = null;
    if (cursor != null) {
      String objectId = cursor.getString(CursorColumns.COLUMN_CONV_OBJ_ID);
      String participants = cursor.getString(CursorColumns.COLUMN_CONV_ID);
      int state = cursor.getInt(CursorColumns.COLUMN_CONV_STATE);
      String subject = cursor.getString(CursorColumns.COLUMN_CONV_NAME);
      int type = cursor.getInt(CursorColumns.COLUMN_CONV_TYPE);



      String lastSender = cursor.getString(CursorColumns.COLUMN_LAST_SENDER);
      long timestamp = cursor.getLong(CursorColumns.COLUMN_TIMESTAMPS);
      int badge = cursor.getInt(CursorColumns.COLUMN_BADGE);
      String lastMessage = cursor.getString(CursorColumns.COLUMN_LAST_MSG);
      long lastParseTimestamp = cursor.getLong(CursorColumns.COLUMN_LAST_PARSE_TS);


      // The record is built only after every column has been read, so an exception from any getter
      // leaves the method without returning a half-filled object.
      transferData = new TransferRecord();
      transferData.setObjectId(objectId);
      transferData.setConvId(participants);
      transferData.setParticipants(participants);
      transferData.setState(state);
      transferData.setSubject(subject);
      transferData.setType(type);

      transferData.setLastSender(lastSender);
      transferData.setTimestamp(timestamp);
      transferData.setBadge(badge);
      transferData.setLastMessage(lastMessage);
      transferData.setLastParseTimestamp(lastParseTimestamp);



    }

    return transferData;

  }

  /**
   * Returns null when the cursor is null or username is empty. Indices 1 to 6 must match the
   * query's column order.
   */
  public static TransferData toMessage(Cursor cursor, String username) {
    TransferData transferData = null;
    if (cursor != null && !TextUtils.isEmpty(username)) {
      // Positions read below: 1 uuid, 2 conversation object id, 3 object id, 4 body, 5 timestamp,
      // 6 sender number. Column 0 is never read.
      String uuid = cursor.getString(1);
      String objectId = cursor.getString(3);
      String conversationObjectId = cursor.getString(2);
      String body = cursor.getString(4);

      String senderNumber = cursor.getString(6);
      long timestamp = 0;

      // A failed timestamp read leaves timestamp at 0 rather than dropping the row.
      try {
        timestamp = cursor.getLong(5);
      } catch (Exception err) {
        err.printStackTrace();
      }

      transferData = new TransferData();
      transferData.body = body;
      transferData.conversationObjectId = conversationObjectId;
      // true only when the row's senderNumber equals username. A null senderNumber gives false.
      transferData.fromSelf = username.equals(senderNumber);
      transferData.objectId = objectId;
      transferData.senderNumber = senderNumber;
      transferData.timestamp = timestamp;
      transferData.uuid = uuid;
    }

    return transferData;

  }
}
