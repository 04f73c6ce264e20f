/*
 * Sample rows that DemoData loads at every start, with __CURRENT_HOUSEHOLD__ replaced by the
 * configured household. The device ids and types are the ones the simulator stand-in knows. The
 * other-house rows belong to another household and are never shown.
 */
INSERT INTO room (household_id, id, name) VALUES
    ('__CURRENT_HOUSEHOLD__', 'room-living', '客厅'),
    ('__CURRENT_HOUSEHOLD__', 'room-bedroom', '卧室'),
    ('__CURRENT_HOUSEHOLD__', 'room-study', '书房'),
    ('other-house', 'room-other', '客厅');

INSERT INTO device (household_id, id, type, name, room_id, online, power, state_updated_at) VALUES
    ('__CURRENT_HOUSEHOLD__', 'lamp-living', 'LAMP', '客厅吊灯', 'room-living', TRUE, TRUE, '2026-08-01T08:00:00Z'),
    ('__CURRENT_HOUSEHOLD__', 'lamp-balcony', 'LAMP', '阳台灯', 'room-living', FALSE, FALSE, '2026-08-01T08:00:00Z'),
    ('__CURRENT_HOUSEHOLD__', 'lamp-bedside', 'LAMP', '床头灯', 'room-bedroom', TRUE, FALSE, '2026-08-01T08:00:00Z'),
    ('__CURRENT_HOUSEHOLD__', 'sensor-bedroom', 'SENSOR', '温湿度计', 'room-bedroom', TRUE, FALSE, '2026-08-01T08:00:00Z'),
    ('__CURRENT_HOUSEHOLD__', 'lamp-spare', 'LAMP', '备用台灯', NULL, TRUE, FALSE, '2026-08-01T08:00:00Z'),
    ('other-house', 'lamp-other', 'LAMP', '别家的灯', 'room-other', TRUE, TRUE, '2026-08-01T08:00:00Z');
