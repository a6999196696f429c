-- Tables of the database reader and writer, named as in settings/programSettings.xml
-- (IOclass databaseTargetTable). The output table holds the input columns followed
-- by the results of the model.

CREATE TABLE IF NOT EXISTS drg_vstup (
    id_pripadu  TEXT NOT NULL,
    run_id      INTEGER,
    datum_pri   DATE,
    datum_pro   DATE,
    los         INTEGER,
    veklet      INTEGER,
    pohlavi     TEXT,
    dg_hlavni   TEXT
);

CREATE TABLE IF NOT EXISTS drg_vystup (
    LIKE drg_vstup,
    drg         TEXT,
    drg_kat     TEXT,
    chyba       INTEGER,
    verze_g     TEXT,
    skore_zav   INTEGER
);
