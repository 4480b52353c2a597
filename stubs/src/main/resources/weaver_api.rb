# Stand-in for the provisioning library's API script (weaver_api.rb), which no reachable registry
# serves. Only the functions the project's code calls are here, and they work from their
# arguments on the stand-in cloud that the URL names (see weaver.rb): an import returns the
# pattern's parts as the nodes of a topology; a deployment provisions no machine, it adds a
# virtual system to the stand-in cloud, whose id is the new environment's instance id, with the
# pattern's parts as its nodes and the given properties of each. The script's value is the
# receiver of the functions.
require 'weaver'

def weaver_api_import_resources(url, username, password, pattern_id, wait, options, log_level)
  pattern = Weaver::StandInCloud.new(url).pattern(pattern_id)
  Weaver::Core::Logging.logger.info("Importing pattern #{pattern_id} from #{url}")
  nodes = (pattern['parts'] || []).map do |part|
    { 'name' => part['name'], 'part_id' => part['id'].to_s,
      'attributes' => part['attributes'] || [], 'scripts' => part['scripts'] || [] }
  end
  { 'name' => pattern['name'], 'cloud_provider' => { 'url' => url }, 'nodes' => nodes }
end

def weaver_api_deploy_resources(url, username, password, pattern_id, environment_id,
    environment_name, properties, wait, timeout, topology_file, log_level)
  cloud = Weaver::StandInCloud.new(url)
  pattern = cloud.pattern(pattern_id)
  properties = JSON.parse(properties)
  nodes = (pattern['parts'] || []).map do |part|
    { 'name' => part['name'], 'part_id' => part['id'].to_s,
      'properties' => properties[part['id'].to_s] || {} }
  end
  system = cloud.add_virtual_system('name' => environment_name, 'environment_id' => environment_id,
    'pattern_id' => pattern['id'], 'cloud_group' => properties['cloud_group'],
    'environment_profile' => properties['environment_profile'], 'nodes' => nodes)
  Weaver::Core::Logging.logger.info("Deployed #{environment_name} as virtual system #{system['id']}")
  environment = { 'name' => environment_name, 'id' => environment_id,
    'instance_id' => system['id'].to_s, 'nodes' => nodes }
  File.open(topology_file, 'w') { |f| f.write(JSON.pretty_generate(environment)) }
  environment
end

def weaver_api_to_json(resource, log_level)
  JSON.generate(resource)
end

self
