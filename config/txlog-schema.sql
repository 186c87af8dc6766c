-- Database store of the transaction logs read and updated offline by
-- -analyzeTransactionLogs / -updateTransactionLogs -logType database.
-- One row per logged transaction, one row per branch of it.

CREATE TABLE TX_LOG_TRANSACTION (
  TX_ID        VARCHAR(128) NOT NULL PRIMARY KEY,
  INSTANCE_ID  VARCHAR(128) NOT NULL,
  STATE        VARCHAR(32)  NOT NULL
);

CREATE TABLE TX_LOG_BRANCH (
  TX_ID        VARCHAR(128) NOT NULL REFERENCES TX_LOG_TRANSACTION (TX_ID),
  BRANCH_NO    INTEGER      NOT NULL,
  LOCATION     VARCHAR(512) NOT NULL,
  ARG          VARCHAR(512),
  PRIMARY KEY (TX_ID, BRANCH_NO)
);
