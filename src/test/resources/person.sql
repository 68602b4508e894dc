insert{
INSERT INTO SCHEMA.person (id, name, code)
VALUES (?,
?,
?)
}

find{
SELECT id FROM SCHEMA.person
WHERE 1 = 1

AND name = ?
AND code = ?
ORDER BY id
}

findBy{
SELECT id FROM SCHEMA.person
WHERE %s
AND code = ?
}
