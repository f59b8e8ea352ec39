SELECT id_str, datum, druh, pocet
FROM objednavky
WHERE datum BETWEEN :odDate AND :doDate
