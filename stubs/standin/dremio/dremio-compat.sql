-- STAND-IN support: PostgreSQL stands in for Dremio behind the generic JDBC DirectQuery connector
-- (key "Dremio"); these are the Dremio functions that the Dremio dialect writes and PostgreSQL lacks.
-- TO_TIME(text, format): the dialect writes a time literal as TO_TIME('10:30:00', 'HH24:MI:SS').
CREATE OR REPLACE FUNCTION public.to_time(text, text) RETURNS time
  LANGUAGE sql STABLE AS 'SELECT to_timestamp($1, $2)::time';
