# Stand-in for the provisioning library (its entry file, weaver.rb), which no reachable registry
# serves. Only what the project's code calls is here. It provisions no machine: it works on a
# "stand-in cloud", the JSON file that the stand-in cloud server at a connection's http: URL
# serves (com.ibm.ccl.iwd.internal.StandInCloudServer), which the cloud-pattern client's stand-in
# (com.ibm.ccl.iwd.internal.StandInCloudService) reads too. Any other URL is unreachable.
require 'json'
require 'uri'
require 'net/http'
require 'logger'
require 'weaver/core/logging'

module Weaver
  # The stand-in cloud that a connection's URL names.
  class StandInCloud
    def initialize(url)
      # the stand-in cloud server answers the file: URL of its file
      if url.start_with?('http:')
        answer = Net::HTTP.get_response(URI.parse(url.sub(%r{/*$}, '') + '/standInCloud')) rescue nil
      end
      uri = URI.parse(answer.body) if answer.is_a?(Net::HTTPOK)
      @path = URI.unescape(uri.path) if uri && uri.scheme == 'file' && uri.path
      unless @path && File.file?(@path)
        raise IOError, "No cloud-pattern server is reachable at #{url}"
      end
    end

    def pattern(id)
      patterns = read['virtualSystemPatterns'] || []
      patterns.find { |p| p['id'].to_s == id.to_s } or
        raise ArgumentError, "No virtual system pattern #{id} in #{@path}"
    end

    # Adds the virtual system to the cloud with the next free id, and returns it.
    def add_virtual_system(system)
      json = read
      systems = (json['virtualSystems'] ||= [])
      system = { 'id' => systems.map { |s| s['id'].to_i }.max.to_i + 1 }.merge(system)
      systems << system
      # written aside and moved in, so that a reader never sees a half-written cloud
      File.open("#{@path}.new", 'w') { |f| f.write(JSON.pretty_generate(json)) }
      File.rename("#{@path}.new", @path)
      system
    end

    private

    def read
      JSON.parse(File.read(@path))
    end
  end
end
