-- Table read by LocalDatabaseConfigServiceProvider: one row per system, domain, key and value type.
-- DATA, when not null, wins over VALUE; list and map values are JSON.
CREATE SCHEMA LM_CONFIG;

CREATE TABLE LM_CONFIG.T_CONFIG (
    SYSTEM_NAME VARCHAR(64) NOT NULL,
    DOMAIN VARCHAR(128) NOT NULL,
    KEY VARCHAR(128) NOT NULL,
    VALUE_TYPE VARCHAR(16) NOT NULL,
    VALUE VARCHAR(1024),
    DATA CLOB,
    PRIMARY KEY (SYSTEM_NAME, DOMAIN, KEY, VALUE_TYPE)
);
