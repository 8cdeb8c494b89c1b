-- The users of an HA pair of basket servers on one machine, for a database made from schema.sql
-- with basketserver-user.sql: server0 and server1 (password secret). Each listens for the other's
-- heartbeats on HA_LISTEN_PORT and sends its own to HA_CONNECT_IP:HA_CONNECT_PORT. The primary
-- creates its RMI registry at the first BasketServer_HOST:BasketServer_PORT; a secondary looks for
-- the primary at each host and port in turn. The primary writes the flat files of the trade
-- database to FLATFILE_DIR, which its embedded trade monitor replays into TradeDB.
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('server0', RAWTOHEX(HASH('SHA-256', 'server0' || 'secret')), 'server0', 'BS', 'Auth', 'sa'),
           ('server1', RAWTOHEX(HASH('SHA-256', 'server1' || 'secret')), 'server1', 'BS', 'Auth', 'sa');

INSERT INTO SHAREDBASKETUSERS (USERID, SHAREDUSERID) VALUES
    ('server0', 'server1'), ('server1', 'server0'), ('server0', 'trader'), ('trader', 'server0'),
    ('server1', 'trader'), ('trader', 'server1');

INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE)
    SELECT U.USERID, P.PROPERTYNAME, P.PROPERTYVALUE FROM USERS U, USERPROPERTIES P
    WHERE U.USERID IN ('server0', 'server1') AND P.USERID = 'bs' AND P.PROPERTYNAME IN
        ('ROOT', 'java.naming.provider.url', 'FIX_DRIVER', 'FIX_HOST', 'FIX_PORT', 'FIX_CONNECTION_ID', 'SEARCH_SECURITY_CLASS', 'LOG_LEVEL', 'STDOUT');

INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) VALUES
    ('server0', 'BasketServer_HOST', '127.0.0.1,127.0.0.1'),
    ('server0', 'BasketServer_PORT', '2150,2160'),
    ('server0', 'BasketServer_PORT2', '2151'),
    ('server0', 'BasketServer_SHUTDOWN_PORT', '7780'),
    ('server0', 'NETWORK_SPEED_TEST_PORT', '9878'),
    ('server0', 'BasketServer_LOG_DIR', 'data/logs/server0'),
    ('server0', 'HA_LISTEN_PORT', '7201'),
    ('server0', 'HA_CONNECT_PORT', '7202'),
    ('server1', 'BasketServer_HOST', '127.0.0.1,127.0.0.1'),
    ('server1', 'BasketServer_PORT', '2160,2150'),
    ('server1', 'BasketServer_PORT2', '2161'),
    ('server1', 'BasketServer_SHUTDOWN_PORT', '7781'),
    ('server1', 'NETWORK_SPEED_TEST_PORT', '9879'),
    ('server1', 'BasketServer_LOG_DIR', 'data/logs/server1'),
    ('server1', 'HA_LISTEN_PORT', '7202'),
    ('server1', 'HA_CONNECT_PORT', '7201');

INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE)
    SELECT USERID, PROPERTYNAME, PROPERTYVALUE FROM USERS, (VALUES
        ('HA', 'true'),
        ('HA_CONNECT_IP', '127.0.0.1'),
        ('HA_WELL_KNOWN_IP', '127.0.0.1'),
        ('HA_HEARTBEAT_DURATION', '1000'),
        ('HA_HEARTBEATS_TIMEOUT', '15000'),
        ('HA_PING_TIMEOUT', '5000'),
        ('FLATFILE_DIR', 'data/flatfiles'),
        ('TradeDB', 'jdbc:h2:./data/aldavio;MODE=Oracle;AUTO_SERVER=TRUE'),
        ('TradeDBUsr', 'sa'),
        ('TradeDBPwd', 'sa')) AS V (PROPERTYNAME, PROPERTYVALUE)
    WHERE USERID IN ('server0', 'server1');
