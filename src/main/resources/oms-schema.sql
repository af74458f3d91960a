-- Tables that the OMS client and its CDS read, in their plainest form (H2).
CREATE TABLE IF NOT EXISTS vgn_sg (SegmentId BIGINT PRIMARY KEY, Name VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS vgn_sg_map_info (ActiveTable VARCHAR(64) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS vgn_sg_map_a (SegmentId BIGINT NOT NULL, UserId VARCHAR(255) NOT NULL);
MERGE INTO vgn_sg_map_info KEY (ActiveTable) VALUES ('vgn_sg_map_a');
CREATE TABLE IF NOT EXISTS vgn_ur (userid VARCHAR(255) PRIMARY KEY, username VARCHAR(255),
    email VARCHAR(255), country VARCHAR(64));
CREATE TABLE IF NOT EXISTS vgn_ci (NameOfTable VARCHAR(255) NOT NULL, RecordID VARCHAR(255),
    bobdb__objid INT, Project VARCHAR(1024));
CREATE TABLE IF NOT EXISTS vgn_kr (boboid INT NOT NULL, catkey INT NOT NULL, type CHAR(1) NOT NULL);
CREATE TABLE IF NOT EXISTS vgn_cc (bobdb__objid INT PRIMARY KEY, category VARCHAR(255) NOT NULL,
    keyword VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS vgn_metrics (Id INT PRIMARY KEY, Name VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS vgn_template_meta (TemplateId INT PRIMARY KEY, Path VARCHAR(1024) NOT NULL,
    Oid VARCHAR(32), TableName VARCHAR(255));
