SELECT MAX(datum) AS max_datum FROM jidla
