-- Store of the central persistence server stand-in: a table per DTX type, a column per field,
-- plus the object's id (its key values) and its model class.
CREATE TABLE ServiceRetry (id VARCHAR PRIMARY KEY, modelClass VARCHAR,
  organizationId BIGINT, retailLocationId INT, workstationId BIGINT, retryId VARCHAR,
  serviceId VARCHAR, serviceType VARCHAR, retryType VARCHAR, processingWorkstationId BIGINT,
  entryDateTime TIMESTAMP, retryCount INT, lastAttemptTime BIGINT, requestData VARCHAR,
  contextInfo VARCHAR);
CREATE TABLE ServiceCredential (id VARCHAR PRIMARY KEY, modelClass VARCHAR,
  serviceId VARCHAR, effectiveDate TIMESTAMP, expirationDate TIMESTAMP, userName VARCHAR,
  password VARCHAR);
