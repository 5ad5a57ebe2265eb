INSERT INTO person (id, name) VALUES (1, 'Tom'), (2, 'Jerry'), (3, '10%_off'), (4, '100 pct'), (5, 'a_b');
