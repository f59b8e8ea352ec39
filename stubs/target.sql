-- Stand-in for the target database (the catering system's import tables and procedures), which
-- can't be had here. Only what BoIm calls: imp_in, imp_con_pol, imp_set and the import procedures.
-- Each procedure confirms the rows handed to it (zpracovano 2) with status 4, the value that
-- BoIm.properties calls imp_status_ok; rows at 3 stay unconfirmed. It answers (err_status, err).
CREATE TABLE IF NOT EXISTS imp_in (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  zdroj VARCHAR(16) NOT NULL,
  id_str VARCHAR(64),
  id_pole VARCHAR(64),
  hod_pole VARCHAR(1024),
  zmen_od VARCHAR(32),
  zmen_do VARCHAR(32),
  cas DATETIME,
  zpracovano INT NOT NULL DEFAULT 1,
  cislo_pokusu INT NOT NULL DEFAULT 0,
  znacka_sady VARCHAR(64),
  znacka_skupiny VARCHAR(64),
  priorita INT
);

CREATE TABLE IF NOT EXISTS imp_con_pol (
  zdroj VARCHAR(16) NOT NULL,
  id_pole VARCHAR(64) NOT NULL,
  typ_zprac INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS imp_set (
  zdroj VARCHAR(16) NOT NULL,
  key_ VARCHAR(64) NOT NULL,
  val VARCHAR(255)
);

DELIMITER //
CREATE OR REPLACE PROCEDURE imp_strav(IN p_zdroj VARCHAR(16), IN p_id_str VARCHAR(64))
BEGIN
  UPDATE imp_in SET zpracovano = 4 WHERE zdroj = p_zdroj AND id_str = p_id_str AND zpracovano = 2;
  SELECT 4 AS err_status, CONCAT(ROW_COUNT(), ' rows') AS err;
END //
CREATE OR REPLACE PROCEDURE imp_obj(IN p_zdroj VARCHAR(16), IN p_znacka_sady VARCHAR(64))
BEGIN
  UPDATE imp_in SET zpracovano = 4 WHERE zdroj = p_zdroj AND znacka_sady = p_znacka_sady AND zpracovano = 2;
  SELECT 4 AS err_status, CONCAT(ROW_COUNT(), ' rows') AS err;
END //
CREATE OR REPLACE PROCEDURE imp_jid(IN p_zdroj VARCHAR(16), IN p_znacka_sady VARCHAR(64))
BEGIN
  UPDATE imp_in SET zpracovano = 4 WHERE zdroj = p_zdroj AND znacka_sady = p_znacka_sady AND zpracovano = 2;
  SELECT 4 AS err_status, CONCAT(ROW_COUNT(), ' rows') AS err;
END //
CREATE OR REPLACE PROCEDURE imp_1sync(IN p_zdroj VARCHAR(16))
BEGIN
  UPDATE imp_in SET zpracovano = 4 WHERE zdroj = p_zdroj AND zpracovano = 2;
  SELECT 4 AS err_status, CONCAT(ROW_COUNT(), ' rows') AS err;
END //
DELIMITER ;
