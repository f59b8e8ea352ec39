SELECT z.id, z.id_str, z.id_pole, z.hod_pole,
  (SELECT COUNT(*) FROM imp_zmen p WHERE p.id_str = z.id_str AND p.stav = 0) AS pocet
FROM imp_zmen z
WHERE z.stav = 0
ORDER BY z.id_str, z.id
