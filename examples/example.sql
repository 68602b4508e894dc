insertBook{
INSERT INTO SCHEMA.book (id, title_EN, title_TH)
VALUES (?,
?,
?)
}

findBook{
SELECT id, title_EN FROM SCHEMA.book
WHERE 1 = 1
AND id = ?
ORDER BY id
}
