-- STAND-IN support (see standin.snowflake.SnowflakeServiceStandIn): the Snowflake functions that
-- the connector's SQL calls and PostgreSQL lacks.
CREATE OR REPLACE FUNCTION public.iff(boolean, anycompatible, anycompatible) RETURNS anycompatible
  LANGUAGE sql IMMUTABLE AS 'SELECT CASE WHEN $1 THEN $2 ELSE $3 END';
