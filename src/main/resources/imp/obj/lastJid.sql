SELECT MAX(datum) AS max_datum FROM jidla
HAVING MAX(datum) IS NOT NULL
