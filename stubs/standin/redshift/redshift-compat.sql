-- STAND-IN support: the Redshift catalog objects and functions that the Redshift JDBC driver's
-- metadata queries call, created in the local PostgreSQL behind standin.redshift.RedshiftWireProxy,
-- in their own schema on the search path so that they do not show among the user's tables.
CREATE SCHEMA IF NOT EXISTS rs_compat;
DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, rs_compat', current_database()); END $$;
CREATE OR REPLACE VIEW rs_compat.svv_external_schemas AS
  SELECT 0::oid AS esoid, 0 AS eskind, ''::name AS schemaname, 0 AS esowner, ''::text AS databasename, ''::text AS esoptions
  WHERE false;
CREATE OR REPLACE FUNCTION rs_compat.isnull(anyelement, anyelement) RETURNS anyelement
  LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2)';
CREATE OR REPLACE FUNCTION rs_compat.regexp_substr(text, text) RETURNS text
  LANGUAGE sql IMMUTABLE AS 'SELECT (regexp_match($1, $2))[1]';
CREATE OR REPLACE FUNCTION rs_compat.regexp_replace(text, text) RETURNS text
  LANGUAGE sql IMMUTABLE AS 'SELECT pg_catalog.regexp_replace($1, $2, '''', ''g'')';
CREATE OR REPLACE FUNCTION rs_compat.charindex(text, text) RETURNS integer
  LANGUAGE sql IMMUTABLE AS 'SELECT strpos($2, $1)';
CREATE OR REPLACE FUNCTION rs_compat.pg_get_late_binding_view_cols() RETURNS SETOF record
  LANGUAGE sql STABLE AS 'SELECT NULL::name, NULL::name, NULL::name, NULL::text, NULL::integer WHERE false';
CREATE OR REPLACE VIEW rs_compat.svv_tables AS
  SELECT table_catalog, table_schema, table_name, table_type, NULL::text AS remarks
  FROM information_schema.tables WHERE table_schema <> 'rs_compat';
