-- A basket-server user with its settings, for a database made from schema.sql, and a client user
-- (trader) who shares baskets with it. User bs, password secret; trader, password secret.
-- APPPASSWORD is the hex SHA-256 of user id followed by password; DBPASSWORD is the password of
-- the database account given as DB_User (here sa/sa). Paths are relative to the folder the server
-- is started in. The licence key (USERS.LICENSEKEY) is not set.
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('bs', RAWTOHEX(HASH('SHA-256', 'bs' || 'secret')), 'bs', 'BS', 'Auth', 'sa');
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('trader', RAWTOHEX(HASH('SHA-256', 'trader' || 'secret')), 'trader', 'BS', 'User', 'sa');

INSERT INTO SHAREDBASKETUSERS (USERID, SHAREDUSERID) VALUES ('bs', 'trader'), ('trader', 'bs');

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
    ('bs', 'TM_ENABLED', 'false'),
    ('bs', 'LOG_LEVEL', '3'),
    ('bs', 'STDOUT', 'ON');
