-- A basket-server user with its settings, for a database made from schema.sql, a client user
-- (trader) who shares baskets with it, and the user of a secondary server (bs2) on the same machine,
-- fed by bs. User bs, password secret; trader and bs2 likewise.
-- APPPASSWORD is the hex SHA-256 of user id followed by password; DBPASSWORD is the password of
-- the database account given as DB_User (here sa/sa). Paths are relative to the folder the server
-- is started in. The licence key (USERS.LICENSEKEY) is not set. bs runs with the trade monitor of
-- trademonitor-user.sql (TM_ENABLED; its RMI registry at the default localhost:2160) and writes
-- its trade changes to the flat-file folder that tm replays.
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('bs', RAWTOHEX(HASH('SHA-256', 'bs' || 'secret')), 'bs', 'BS', 'Auth', 'sa');
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('trader', RAWTOHEX(HASH('SHA-256', 'trader' || 'secret')), 'trader', 'BS', 'User', 'sa');
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('bs2', RAWTOHEX(HASH('SHA-256', 'bs2' || 'secret')), 'bs2', 'BS', 'Auth', 'sa');

-- bs2, a copy of bs, sees the baskets of bs and trader; bs shares with trader alone, its first
-- shared user being the owner the server gives the baskets of unsolicited fills.
INSERT INTO SHAREDBASKETUSERS (USERID, SHAREDUSERID) VALUES ('bs', 'trader'), ('trader', 'bs'), ('bs2', 'bs'), ('bs2', 'trader');

INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) VALUES
    ('bs', 'ROOT', '.'),
    ('bs', 'BasketServer_HOST', '127.0.0.1'),
    ('bs', 'BasketServer_PORT', '2150'),
    ('bs', 'BasketServer_PORT2', '2151'),
    ('bs', 'BasketServer_SHUTDOWN_PORT', '7778'),
    ('bs', 'NETWORK_SPEED_TEST_PORT', '9876'),
    ('bs', 'java.naming.provider.url', 'remote://127.0.0.1:4447'),
    ('bs', 'java.naming.security.principal', 'bs'),
    ('bs', 'java.naming.security.credentials', 'secret'),
    ('bs', 'FIX_DRIVER', 'com.brirador.sahara.server.javelin.AppiaFixConnection'),
    ('bs', 'FIX_HOST', '127.0.0.1'),
    ('bs', 'FIX_PORT', '9000'),
    ('bs', 'FIX_CONNECTION_ID', 'BS'),
    ('bs', 'TM_ENABLED', 'true'),
    ('bs', 'FLATFILE_DIR', 'data/flatfiles'),
    ('bs', 'SEARCH_SECURITY_CLASS', 'standin.securitymaster.FileSecuritySearch'),
    ('bs', 'LOG_LEVEL', '3'),
    ('bs', 'STDOUT', 'ON');

-- The secondary reaches the primary at bs's registry (BasketServer_HOST, BasketServer_PORT) and
-- listens on ports of its own.
INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) VALUES
    ('bs2', 'ROOT', '.'),
    ('bs2', 'BasketServer_HOST', '127.0.0.1'),
    ('bs2', 'BasketServer_PORT', '2150'),
    ('bs2', 'BasketServer_SHUTDOWN_PORT', '7779'),
    ('bs2', 'NETWORK_SPEED_TEST_PORT', '9877'),
    ('bs2', 'BasketServer_LOG_DIR', 'data/logs/secondary'),
    ('bs2', 'java.naming.provider.url', 'remote://127.0.0.1:4447'),
    ('bs2', 'java.naming.security.principal', 'bs2'),
    ('bs2', 'java.naming.security.credentials', 'secret'),
    ('bs2', 'LOG_LEVEL', '3'),
    ('bs2', 'STDOUT', 'ON');
