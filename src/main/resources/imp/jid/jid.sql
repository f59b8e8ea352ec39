SELECT datum, druh, nazev, cena
FROM jidla
WHERE datum BETWEEN :odDate AND :doDate
