-- A trade-monitor user with its settings, for a database made from schema.sql.
-- User id tm, password secret: APPPASSWORD is the hex SHA-256 of user id followed by password.
-- DBPASSWORD is the password of the database account given as DB_User (here sa/sa).
-- Paths are relative to the folder the trade monitor is started in.
INSERT INTO USERS (USERID, APPPASSWORD, SUBID, COMPID, USERLEVEL, DBPASSWORD)
    VALUES ('tm', RAWTOHEX(HASH('SHA-256', 'tm' || 'secret')), 'tm', 'TM', 'User', 'sa');

INSERT INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) VALUES
    ('tm', 'ROOT', '.'),
    ('tm', 'FLATFILE_DIR', 'data/flatfiles'),
    ('tm', 'TradeDB', 'jdbc:h2:./data/aldavio;MODE=Oracle;AUTO_SERVER=TRUE'),
    ('tm', 'TradeDBUsr', 'sa'),
    ('tm', 'TradeDBPwd', 'sa'),
    ('tm', 'TM_HOST', '127.0.0.1'),
    ('tm', 'TM_PORT', '2160'),
    ('tm', 'TM_PORT2', '2161'),
    ('tm', 'TM_SHUTDOWN_PORT', '7777'),
    ('tm', 'TRANSACTIONS_BEFORE_COMMIT', '1'),
    ('tm', 'TRANSACTIONS_BEFORE_COMMIT_RECOVERY', '1'),
    ('tm', 'FLATFILE_POLL_DURATION', '1000'),
    ('tm', 'LOG_LEVEL', '3'),
    ('tm', 'STDOUT', 'ON');
