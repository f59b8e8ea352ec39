SELECT id_osoby AS id_str, cislo_karty, platnost_do
FROM karty
