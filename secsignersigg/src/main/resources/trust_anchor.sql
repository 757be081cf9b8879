-- Trust anchors of ValidatorFactory: the DER encoded certificate, and its trusted-list level
-- (TrustServiceLevels, 0 to 8) or NULL.
CREATE TABLE trust_anchor (
    certificate BLOB NOT NULL,
    trust_level INTEGER
);
