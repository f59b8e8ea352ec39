SELECT id AS id_str, jmeno, prijmeni, oddeleni
FROM osoby
