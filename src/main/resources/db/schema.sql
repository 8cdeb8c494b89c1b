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

-- The accounts of each customer a user (SUBID at COMPID) trades for.
CREATE TABLE CUSTOMERACCOUNTS (
    SUBID    VARCHAR(64) NOT NULL,
    COMPID   VARCHAR(64) NOT NULL,
    CUSTOMER VARCHAR(128) NOT NULL,
    ACCOUNT  VARCHAR(128) NOT NULL,
    PRIMARY KEY (SUBID, COMPID, CUSTOMER, ACCOUNT)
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

-- The basket server's trade database (IDBServerAdapter, com.brirador.utils.db.JDBCServerAdapter).
-- Flags are 'Y' or 'N'. SEQNO, from TRADEDB_SEQ, keeps the order rows were stored in.
CREATE SEQUENCE TRADEDB_SEQ START WITH 1;

-- Baskets; BASKETTYPE '1' regular, '2' index. ARCHIVED 'Y': archived, waiting for DoArchiving.
CREATE TABLE BASKETS (
    BASKETID   VARCHAR(128) PRIMARY KEY,
    BASKETTYPE VARCHAR(8),
    SIDE       VARCHAR(8),
    CUSTOMER   VARCHAR(128),
    ACCOUNT    VARCHAR(128),
    STRATEGY   VARCHAR(128),
    USERID     VARCHAR(64),
    COMPID     VARCHAR(64),
    SUBID      VARCHAR(64),
    ARCHIVED   CHAR(1) DEFAULT 'N' NOT NULL
);

-- Symbols of baskets (SYMBOLTYPE 1) and of index baskets (2). UDF holds the user-defined fields
-- as name=value pairs, URL-encoded and joined by '&'.
CREATE TABLE BASKETSYMBOLS (
    BASKETID      VARCHAR(128) NOT NULL,
    SYMBOL        VARCHAR(64) NOT NULL,
    SEQNO         BIGINT NOT NULL,
    SYMBOLTYPE    INTEGER,
    TOTALQUANTITY DOUBLE PRECISION,
    STRIKEPRICE   DOUBLE PRECISION,
    USERGROUP     VARCHAR(128),
    CUSTOMER      VARCHAR(128),
    ACCOUNT       VARCHAR(128),
    STRATEGY      VARCHAR(128),
    SIDE          VARCHAR(8),
    AUTOINCREASE  CHAR(1),
    UDF           VARCHAR(4000),
    PRIMARY KEY (BASKETID, SYMBOL)
);

-- The allocation accounts of baskets, in SEQNO order.
CREATE TABLE BASKETALLOCATIONACCOUNTS (
    BASKETID VARCHAR(128) NOT NULL,
    ACCOUNT  VARCHAR(128) NOT NULL,
    SEQNO    BIGINT NOT NULL,
    PRIMARY KEY (BASKETID, ACCOUNT)
);

CREATE TABLE WAVES (
    BASKETID        VARCHAR(128) NOT NULL,
    WAVEID          VARCHAR(64) NOT NULL,
    SEQNO           BIGINT NOT NULL,
    BASKETTYPE      VARCHAR(8),
    SENDASORDERLIST CHAR(1),
    EXECUTED        CHAR(1),
    PRIMARY KEY (BASKETID, WAVEID)
);

-- Symbols of waves. The committed and executed quantities are not stored: they follow from the
-- wave's tickets and their messages when the wave is loaded.
CREATE TABLE WAVESYMBOLS (
    BASKETID      VARCHAR(128) NOT NULL,
    WAVEID        VARCHAR(64) NOT NULL,
    SYMBOL        VARCHAR(64) NOT NULL,
    SEQNO         BIGINT NOT NULL,
    TOTALQUANTITY DOUBLE PRECISION,
    PRIMARY KEY (BASKETID, WAVEID, SYMBOL)
);

-- Tickets: outbound (orders sent, in a wave or for an inbound ticket, COUNTERPARTYID) and inbound
-- (orders received; BASKETID and SYMBOL once worked into a basket). ARCHIVED 'Y': archived,
-- waiting for DoArchiving. The order and all else bound to a ticket are rows of MESSAGES.
CREATE TABLE TICKETS (
    TICKETID       VARCHAR(128) NOT NULL,
    OUTBOUND       CHAR(1) NOT NULL,
    SEQNO          BIGINT NOT NULL,
    BASKETID       VARCHAR(128),
    WAVEID         VARCHAR(64),
    SYMBOL         VARCHAR(64),
    COUNTERPARTYID VARCHAR(128),
    ARCHIVED       CHAR(1) DEFAULT 'N' NOT NULL,
    PRIMARY KEY (TICKETID, OUTBOUND)
);
CREATE INDEX TICKETS_BASKET ON TICKETS (BASKETID);
CREATE INDEX TICKETS_COUNTERPARTY ON TICKETS (COUNTERPARTYID);

-- Messages by type code (1 order, 2 execution, 3 order cancel, 4 order status, 5 IOI, 6 cancel
-- reject, 7 order replace, 10 allocation, 22 DK trade, ...) and direction (INBOUND), each as its
-- persisted raw string (Message.toPersistString) with the fields that are not FIX fields.
-- OUTBOUNDTICKET tells the side of the ticket (TICKETID) the message is bound to; executions
-- with no stored ticket are unsolicited.
CREATE TABLE MESSAGES (
    MESSAGEID      BIGINT PRIMARY KEY,
    MSGTYPE        SMALLINT NOT NULL,
    INBOUND        CHAR(1) NOT NULL,
    TICKETID       VARCHAR(128),
    OUTBOUNDTICKET CHAR(1),
    UNIQUEID       VARCHAR(128),
    BASKETID       VARCHAR(128),
    WAVEID         VARCHAR(64),
    DESTINATION    VARCHAR(128),
    RAW            CLOB NOT NULL
);
CREATE INDEX MESSAGES_TICKET ON MESSAGES (TICKETID, OUTBOUNDTICKET);
CREATE INDEX MESSAGES_TYPE ON MESSAGES (MSGTYPE, UNIQUEID);

-- Opening positions of a server (SUBID). POSITIONKEY encodes customer, account, strategy and
-- symbol, any of which may be null.
CREATE TABLE POSITIONS (
    SUBID         VARCHAR(64) NOT NULL,
    POSITIONKEY   VARCHAR(1024) NOT NULL,
    CUSTOMER      VARCHAR(128),
    ACCOUNT       VARCHAR(128),
    STRATEGY      VARCHAR(128),
    SYMBOL        VARCHAR(64),
    OPENINGPOS    DOUBLE PRECISION,
    OPENINGPOSPRX DOUBLE PRECISION,
    UDF           VARCHAR(4000),
    PRIMARY KEY (SUBID, POSITIONKEY)
);

-- What each imported archive file holds: baskets (KIND 'B') and inbound tickets (KIND 'T'), and
-- whether each was unarchived (RESTORED).
CREATE TABLE ARCHIVEINDEX (
    ARCHIVEFILE VARCHAR(256) NOT NULL,
    KIND        CHAR(1) NOT NULL,
    ID          VARCHAR(128) NOT NULL,
    INDEXBASKET CHAR(1),
    SUBID       VARCHAR(64),
    SIDE        VARCHAR(8),
    CUSTOMER    VARCHAR(128),
    ACCOUNT     VARCHAR(128),
    STRATEGY    VARCHAR(128),
    SYMBOLCOUNT INTEGER,
    RESTORED    CHAR(1) DEFAULT 'N' NOT NULL,
    PRIMARY KEY (ARCHIVEFILE, KIND, ID)
);

-- Custom columns of a user's views: name and definition, in SORTORDER.
CREATE TABLE CUSTOMCOLUMNS (
    COMPID     VARCHAR(64) NOT NULL,
    SUBID      VARCHAR(64) NOT NULL,
    COLUMNNAME VARCHAR(128) NOT NULL,
    DEFINITION VARCHAR(1024),
    SORTORDER  INTEGER,
    PRIMARY KEY (COMPID, SUBID, COLUMNNAME)
);

-- Messages staged for a user, as raw FIX strings (SOH-delimited), in SEQNO order.
CREATE TABLE STAGINGMESSAGES (
    SUBID VARCHAR(64) NOT NULL,
    SEQNO BIGINT NOT NULL,
    RAW   CLOB NOT NULL,
    PRIMARY KEY (SUBID, SEQNO)
);

-- The lower bound of the next block of unique values, per user and message type.
CREATE TABLE UNIQUEVALUES (
    USERID     VARCHAR(64) NOT NULL,
    MSGTYPE    SMALLINT NOT NULL,
    LOWERBOUND INTEGER NOT NULL,
    PRIMARY KEY (USERID, MSGTYPE)
);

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
