/*
 * Tables of the in-memory database, created at every start. Rows are keyed by household, so one
 * household never sees another's ids; a room name is unique within its household, and a device's
 * room must be a room of the same household, so a room that holds devices cannot be deleted.
 */
CREATE TABLE room (
    household_id VARCHAR(40) NOT NULL,
    id VARCHAR(40) NOT NULL,
    name VARCHAR(20) NOT NULL,
    PRIMARY KEY (household_id, id),
    UNIQUE (household_id, name)
);

CREATE TABLE device (
    household_id VARCHAR(40) NOT NULL,
    id VARCHAR(80) NOT NULL,
    type VARCHAR(20) NOT NULL,
    name VARCHAR(30) NOT NULL,
    room_id VARCHAR(40),
    online BOOLEAN NOT NULL,
    power BOOLEAN NOT NULL,
    state_updated_at VARCHAR(40),
    PRIMARY KEY (household_id, id),
    FOREIGN KEY (household_id, room_id) REFERENCES room (household_id, id)
);
