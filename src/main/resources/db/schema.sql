-- Schema of the login and trade database (H2 in Oracle mode, e.g. jdbc:h2:./data/aldavio;MODE=Oracle).
-- Create it with: java -cp 'target/classes:target/lib/*' org.h2.tools.RunScript -url URL -user USER -password PW -script src/main/resources/db/schema.sql

-- Users. APPPASSWORD is the hex SHA-256 of user id followed by password (AldavioPasswordService.hashAndHex);
-- DBPASSWORD is the password of the database account (DB_User) the user session opens.
CREATE TABLE USERS (
    USERID      VARCHAR(64) PRIMARY KEY,
    APPPASSWORD VARCHAR(128) NOT NULL,
    SUBID       VARCHAR(64),
    COMPID      VARCHAR(64),
    USERLEVEL   VARCHAR(32),
    DBPASSWORD  VARCHAR(128),
    LICENSEKEY  BLOB
);

-- The settings of the process run as the user (read into PropertyFile after login).
CREATE TABLE USERPROPERTIES (
    USERID        VARCHAR(64) NOT NULL REFERENCES USERS (USERID) ON DELETE CASCADE,
    PROPERTYNAME  VARCHAR(128) NOT NULL,
    PROPERTYVALUE VARCHAR(1024),
    PRIMARY KEY (USERID, PROPERTYNAME)
);

-- Users who share baskets with a user.
CREATE TABLE SHAREDBASKETUSERS (
    USERID       VARCHAR(64) NOT NULL,
    SHAREDUSERID VARCHAR(64) NOT NULL,
    PRIMARY KEY (USERID, SHAREDUSERID)
);

-- How far each trade monitor (CACHEID) has replayed its flat files of SQL.
CREATE TABLE FLATFILETBL (
    CACHEID      INTEGER PRIMARY KEY,
    FILENAME     VARCHAR(1024),
    FILEPOINTER  BIGINT,
    LASTMODIFIED TIMESTAMP
);

CREATE SEQUENCE FLATFILE_SEQ START WITH 1;

CREATE ALIAS ADJUSTTRADEFILES FOR "com.brirador.utils.db.TradeDBProcedures.adjustTradeFiles";

-- Configurations (ConfigManagerImpl): each instance of a described configuration, serialized.
CREATE TABLE CONFIGS (
    CONFIGPATH   VARCHAR(255) NOT NULL,
    INSTANCENAME VARCHAR(255) NOT NULL,
    CONFIGDATA   BLOB,
    PRIMARY KEY (CONFIGPATH, INSTANCENAME)
);

-- Settings by scope, type and name (ConfigUtil), e.g. GLOBAL, KillSwitch, CurrentStatus; serialized.
CREATE TABLE PREFERENCES (
    PREFSCOPE VARCHAR(64) NOT NULL,
    PREFTYPE  VARCHAR(128) NOT NULL,
    PREFNAME  VARCHAR(128) NOT NULL,
    PREFDATA  BLOB,
    PRIMARY KEY (PREFSCOPE, PREFTYPE, PREFNAME)
);
