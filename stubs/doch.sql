-- Stand-in for the attendance system's database (an outside system): the tables that
-- src/main/resources/imp/doch/*.sql read. No rows of its own.
CREATE TABLE IF NOT EXISTS osoby (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  jmeno VARCHAR(64),
  prijmeni VARCHAR(64),
  oddeleni VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS karty (
  id_osoby VARCHAR(64) NOT NULL,
  cislo_karty VARCHAR(64) NOT NULL,
  platnost_do VARCHAR(32)
);
