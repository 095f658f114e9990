-- loads the files of analyse_audit4.sh (in the folder :chemin) into the client's Review Lite tables
truncate table public.reviewlite_instance;
\set quoted_chemin '\'' :chemin '/reviewlite_instance.txt' '\''
copy public.reviewlite_instance from :quoted_chemin WITH DELIMITER ';' CSV;
truncate table public.reviewlite_options;
\set quoted_chemin '\'' :chemin '/reviewlite_options.txt' '\''
copy public.reviewlite_options from :quoted_chemin WITH DELIMITER ';' CSV;
