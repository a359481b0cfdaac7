/*
 * Holds the SQL text for the sync cache schema: four table definitions, the indexes on them,
 * matching DROP INDEX statements, the table names, and the column list read from list_mapping.
 */
package com.telteno.mobile.sync.database;

public final class DatabaseSchema {
   /**
    * files is keyed by a text id and holds metadata, preview and state columns. device_mapping and
    * list_mapping are keyed by text keys. list_item_mapping has no primary key, so its rows can
    * only be told apart by SQLite's implicit rowid.
    */
   public static final String[] createTableStatements = new String[]{
      "CREATE TABLE files (id TEXT PRIMARY KEY, name TEXT, parent TEXT, type BOOLEAN,"
      + " dataFolder TEXT, contentType INTEGER, creationDate INTEGER, modifiedDate INTEGER,"
      + " uploadDate INTEGER, description TEXT, shareCodes TEXT, tags TEXT, format TEXT,"
      + " extension TEXT, userMetadata TEXT, contentSize INTEGER, versionID INTEGER, metadataState INTEGER,"
      + " markedfordeletion INTEGER, hidden_on_device INTEGER, offlinestate INTEGER, streamURl TEXT,"
      + " year INTEGER,album TEXT,artist TEXT,author TEXT,pageCount INTEGER,duration REAL,"
      + "dimension TEXT,title TEXT,smallPreview TEXT,largePreview TEXT, videoPreview TEXT,"
      + " nextMetadataUpdateTime INTEGER, metadataUpdateAttemptCount INTEGER,"
      + " av_status INTEGER, drm INTEGER);",
      "CREATE TABLE device_mapping ( deviceKey TEXT PRIMARY KEY,deviceId TEXT,deviceName TEXT,"
      + "deviceType TEXT,deviceLastseen TEXT,deviceDatafolder TEXT,deviceCategory TEXT,"
      + "deviceModel TEXT,devicePlatform TEXT,deviceHidden INTEGER);",
      "CREATE TABLE list_mapping ( listKey TEXT PRIMARY KEY,listName TEXT,createdDate INTEGER,markedDeleted INTEGER);",
      "CREATE TABLE list_item_mapping ( listKey TEXT,itemId TEXT,listItemId INTEGER,rank INTEGER,markedDeleted INTEGER);"
   };

   /**
    * The composite content-type index starts with contentType, then parent, type and state flags,
    * and ends with creationDate and name. SQLite can use it only for queries constrained on a
    * leftmost prefix of those columns.
    */
   public static final String[] createIndexStatements = new String[]{
      "CREATE INDEX files_index_upload ON files(uploadDate)",
      "CREATE INDEX files_index_modified ON files(modifiedDate)",
      "CREATE INDEX files_index_created ON files(creationDate)",
      "CREATE INDEX files_index_metadata_av_status ON files(av_status)",
      "CREATE INDEX files_index_marked_for_deletion ON files(markedfordeletion)",
      "CREATE INDEX files_index_name ON files(name)",
      "CREATE INDEX files_index_hidden_on_device ON files(hidden_on_device)",
      "CREATE INDEX files_index_type ON files(type)",
      "CREATE INDEX files_index_parent ON files(parent,type)",
      "CREATE INDEX files_index_content_type ON files(contentType,parent,type,markedfordeletion,av_status,hidden_on_device,dataFolder,creationDate,name)",
      "CREATE INDEX device_mapping_index_device_data_folder ON device_mapping(deviceDatafolder)",
      "CREATE INDEX list_mapping_index_fsio_list_created_date ON list_mapping(createdDate)",
      "CREATE INDEX list_item_mapping_index_fsio_list_item_real_key_id ON list_item_mapping(itemId)",
      "CREATE INDEX list_item_mapping_index_fsio_list_item_id ON list_item_mapping(listItemId)"
   };

   /**
    * Lists each index created above. IF EXISTS keeps a drop from failing when an index is absent.
    */
   public static final String[] dropIndexStatements = new String[]{
      "DROP INDEX IF EXISTS files_index_upload",
      "DROP INDEX IF EXISTS files_index_modified",
      "DROP INDEX IF EXISTS files_index_created",
      "DROP INDEX IF EXISTS files_index_marked_for_deletion",
      "DROP INDEX IF EXISTS files_index_metadata_av_status",
      "DROP INDEX IF EXISTS files_index_name",
      "DROP INDEX IF EXISTS files_index_hidden_on_device",
      "DROP INDEX IF EXISTS files_index_type",
      "DROP INDEX IF EXISTS files_index_parent",
      "DROP INDEX IF EXISTS files_index_content_type",
      "DROP INDEX IF EXISTS device_mapping_index_device_data_folder",
      "DROP INDEX IF EXISTS list_mapping_index_fsio_list_created_date",
      "DROP INDEX IF EXISTS list_item_mapping_index_fsio_list_item_real_key_id",
      "DROP INDEX IF EXISTS list_item_mapping_index_fsio_list_item_id"
   };

   /**
    * The same four tables as createTableStatements, in the same order.
    */
   public static final String[] tableNames = new String[]{
           "files",
           "device_mapping",
           "list_mapping",
           "list_item_mapping"
   };

   /**
    * rowid is SQLite's implicit row identifier, selected along with the declared list_mapping
    * columns so rows can be addressed by it.
    */
   public static final String[] listMappingColumns = new String[]{
      "listKey", "listName", "createdDate", "markedDeleted", "rowid"
   };

   
}
