-- Stand-in for the ordering system's database (an outside system) that the Obj and Jid jobs
-- read: orders and meals by date. No rows of its own.
CREATE TABLE IF NOT EXISTS objednavky (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_str VARCHAR(64) NOT NULL,
  datum DATE NOT NULL,
  druh VARCHAR(16),
  pocet INT
);

CREATE TABLE IF NOT EXISTS jidla (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  datum DATE NOT NULL,
  druh VARCHAR(16),
  nazev VARCHAR(255),
  cena VARCHAR(16)
);
